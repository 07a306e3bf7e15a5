package com.jalromex.eegdream.data

/**
 * Chunk fields without samplesBlob, carrying its byte length storedBytes instead of raw bytes;
 * sampleCount follows from it at two bytes a sample.
 */
data class WaveformChunkHeader(
    val sessionId: String,
    val chunkIndex: Int,
    val startUtcMillis: Long,
    val sampleRateHz: Int,
    val storedBytes: Int
) {
    val sampleCount: Int get() = storedBytes / Short.SIZE_BYTES
}
