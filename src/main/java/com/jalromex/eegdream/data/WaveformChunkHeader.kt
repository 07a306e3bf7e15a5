package com.jalromex.eegdream.data

/**
 * Chunk fields without sessionId or samplesBlob, carrying sampleCount instead of raw bytes.
 */
data class WaveformChunkHeader(
    val chunkIndex: Int,
    val startUtcMillis: Long,
    val sampleRateHz: Int,
    val sampleCount: Int
)
