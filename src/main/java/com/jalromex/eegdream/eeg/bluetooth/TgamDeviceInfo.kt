/*
 * Describes a scanned device; rssi defaults to null and discoveredNow to true.
 */
package com.jalromex.eegdream.eeg.bluetooth

data class TgamDeviceInfo(
    val runtimeId: String,
    val displayName: String,
    val rssi: Int? = null,
    val discoveredNow: Boolean = true,
)
