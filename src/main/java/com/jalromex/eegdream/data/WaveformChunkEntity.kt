package com.jalromex.eegdream.data

/**
 * Generated equals and hashCode compare samplesBlob by array reference, not by byte contents.
 */
data class WaveformChunkEntity(
    val sessionId: String,
    val chunkIndex: Int,
    val startUtcMillis: Long,
    val sampleRateHz: Int,
    val samplesBlob: ByteArray
)
