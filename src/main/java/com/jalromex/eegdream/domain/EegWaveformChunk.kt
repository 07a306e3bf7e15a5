package com.jalromex.eegdream.domain

/**
 * One stored piece of a session's raw waveform; index counts from 0 within the session.
 */
data class EegWaveformChunk(
    val sessionId: String,
    val index: Int,
    val waveform: RecordedEegWaveform,
)
