/*
 * Describes a Bluetooth EEG source that exposes devices, endpoints, scan progress, access,
 * diagnostics and wear status as state flows. Its suspend operations drive those flows, and it
 * also offers a separate flow of alpha stimulus events.
 */
package com.jalromex.eegdream.eeg.bluetooth

import com.jalromex.eegdream.eeg.EegDataSource
import com.jalromex.eegdream.eeg.ads1299.AlphaStimulusEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface BluetoothTgamDataSource : EegDataSource {
    val devices: StateFlow<List<TgamDeviceInfo>>
    val selectedDeviceId: StateFlow<String?>
    val endpoints: StateFlow<List<TgamGattEndpoint>>
    val selectedEndpointId: StateFlow<String?>
    val scanState: StateFlow<BleScanState>
    /**
     * A nullable Boolean, so it has a third state besides true and false.
     */
    val wearState: StateFlow<Boolean?>
    val diagnostics: StateFlow<TgamDiagnostics>
    val accessState: StateFlow<BluetoothAccessState>
    val alphaStimulusEvents: Flow<AlphaStimulusEvent>
    val serviceDiscoveryState: StateFlow<ServiceDiscoveryState>

    suspend fun refreshAccessState(): BluetoothAccessState
    suspend fun scanDevices()
    suspend fun selectDevice(runtimeId: String?)
    suspend fun refreshSelectedDeviceServices(): Boolean
    suspend fun selectEndpoint(runtimeId: String?): Boolean
    /** Returns once the connection delivers valid ADS1299 frames. */
    suspend fun verifyEndpointData()
}
