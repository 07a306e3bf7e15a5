/*
 * Target device and GATT endpoint, with a ten-second default connect timeout.
 */
package com.jalromex.eegdream.eeg.bluetooth

data class BluetoothConnectionConfig(
    val runtimeDeviceId: String,
    val serviceUuid: String,
    val characteristicUuid: String,
    val connectTimeoutMillis: Long = 10_000,
)
