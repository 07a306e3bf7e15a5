package com.jalromex.eegdream.data

/**
 * The three JSON fields default to an empty array "[]", and isComplete defaults to true.
 */
data class SessionEntity(
    val id: String,
    val startUtcMillis: Long,
    val endUtcMillis: Long,
    val durationSeconds: Long,
    val averageAttention: Int,
    val averageMeditation: Int,
    val validSampleCount: Int,
    val poorSignalSampleCount: Int,
    val dominantState: String,
    val betaWavePointsJson: String = "[]",
    val activitySegmentsJson: String = "[]",
    val nightmareEventsJson: String = "[]",
    val isComplete: Boolean = true
)
