/*
 * Holds one session slice's time span, beta statistics, valid-sample count and summary text.
 */
package com.jalromex.eegdream.domain

data class BrainActivitySegment(
    val index: Int,
    val startUtcMillis: Long,
    val endUtcMillis: Long,
    val averageBeta: Int,
    val peakBeta: Int,
    val validSampleCount: Int,
    val text: String,
)
