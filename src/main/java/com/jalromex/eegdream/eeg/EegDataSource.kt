/*
 * Contract for an EEG source: suspending connect and disconnect, a StateFlow status, and an
 * EegSample stream.
 */
package com.jalromex.eegdream.eeg

import com.jalromex.eegdream.domain.EegSample
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface EegDataSource {
    val connectionState: StateFlow<EegConnectionState>
    val samples: Flow<EegSample>
    suspend fun connect()
    suspend fun disconnect()
}
