/*
 * Declares the Bluetooth calls for checking access, scanning for devices, listing a device's GATT
 * endpoints and opening a connection.
 */
package com.jalromex.eegdream.eeg.bluetooth

import java.io.IOException

interface TgamBluetoothTransport {
    suspend fun accessState(): BluetoothAccessState

    @Throws(IOException::class)
    suspend fun scanDevices(scanDurationMillis: Long): List<TgamDeviceInfo>

    /**
     * Takes a device id such as TgamDeviceInfo.runtimeId.
     */
    suspend fun discoverEndpoints(runtimeDeviceId: String): List<TgamGattEndpoint>

    suspend fun open(config: BluetoothConnectionConfig): TgamTransportConnection
}
