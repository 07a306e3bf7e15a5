/*
 * Holds one decide() result. The four change fields stay zero when it held before computing
 * trends.
 */
package com.jalromex.eegdream.domain

data class AdaptiveAudioDecision(
    val action: AdaptiveAudioAction,
    val nextProfile: SleepAudioProfile,
    val reason: String,
    val validSampleRatio: Double,
    val attentionChange: Int = 0,
    val meditationChange: Int = 0,
    val slowWaveChange: Double = 0.0,
    val fastWaveChange: Double = 0.0
)
