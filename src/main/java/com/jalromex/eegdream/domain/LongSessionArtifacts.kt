package com.jalromex.eegdream.domain

/**
 * What LongSessionRecorder has gathered so far; waveformPreview holds the last minutes of raw
 * waveform when asked for.
 */
data class LongSessionArtifacts(
    val betaWavePoints: List<BetaWavePoint>,
    val activitySegments: List<BrainActivitySegment>,
    val waveformPreview: RecordedEegWaveform?,
)

/**
 * The artifacts of a finished session and the last, partly filled waveform chunk.
 */
data class LongSessionCompletion(
    val artifacts: LongSessionArtifacts,
    val finalChunk: EegWaveformChunk?,
)
