/*
 * Describes a GATT service/characteristic pair and its notify and indicate support.
 */
package com.jalromex.eegdream.eeg.bluetooth

data class TgamGattEndpoint(
    val serviceUuid: String,
    val characteristicUuid: String,
    val supportsNotify: Boolean,
    val supportsIndicate: Boolean,
) {
    /**
     * Joins both UUIDs with "|" to form one key.
     */
    val runtimeId: String
        get() = "$serviceUuid|$characteristicUuid"
}
