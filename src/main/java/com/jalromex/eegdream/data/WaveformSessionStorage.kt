package com.jalromex.eegdream.data

/**
 * storedBytes is a Long, so byte totals beyond Int range still fit.
 */
data class WaveformSessionStorage(
    val sessionId: String,
    val storedBytes: Long,
    val startUtcMillis: Long
)
