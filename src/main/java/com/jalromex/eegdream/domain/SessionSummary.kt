/*
 * Holds one finished session's timing, attention and meditation averages and sample counts; the
 * beta, segment, nightmare and waveform fields default to empty or null when omitted.
 */
package com.jalromex.eegdream.domain

data class SessionSummary(
    val id: String,
    val startUtcMillis: Long,
    val endUtcMillis: Long,
    val durationSeconds: Long,
    val averageAttention: Int,
    val averageMeditation: Int,
    val validSampleCount: Int,
    val poorSignalSampleCount: Int,
    val dominantState: BrainState,
    val betaWavePoints: List<BetaWavePoint> = emptyList(),
    val activitySegments: List<BrainActivitySegment> = emptyList(),
    val nightmareEvents: List<NightmareEvent> = emptyList(),
    val eegWaveform: RecordedEegWaveform? = null,
)
