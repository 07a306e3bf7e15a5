package com.jalromex.eegdream.ui

import com.jalromex.eegdream.eeg.EegDataSource

import kotlinx.coroutines.flow.update

/**
 * Mirrors the source's connection state into the UI state until the collector is cancelled.
 */
internal suspend fun EegDataSource.collectConnection(model: AppViewModel) {
    connectionState.collect { connection ->
        model.mutableState.update { it.copy(connection = connection) }
    }
}
