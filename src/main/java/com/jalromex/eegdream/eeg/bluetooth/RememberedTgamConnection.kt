/*
 * Holds a saved TGAM link: device id, name, GATT service, characteristic and notify/indicate
 * flags.
 */
package com.jalromex.eegdream.eeg.bluetooth

data class RememberedTgamConnection(
    val runtimeDeviceId: String,
    val displayName: String,
    val serviceUuid: String,
    val characteristicUuid: String,
    val supportsNotify: Boolean,
    val supportsIndicate: Boolean,
)
