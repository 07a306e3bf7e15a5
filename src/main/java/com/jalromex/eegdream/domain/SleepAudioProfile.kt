/*
 * Orders the audio profiles by target frequency, falling from 10 Hz alpha to 2 Hz delta;
 * SignalInterpreter picks one per assessment and maps it to a brain state.
 */
package com.jalromex.eegdream.domain

enum class SleepAudioProfile(
    val label: String,
    val band: BrainWaveBand,
    val frequencyHz: Int
) {
    ALPHA_10_READY_SLEEP("准备入睡", BrainWaveBand.ALPHA, 10),
    ALPHA_8_LIGHT_SLEEP_EARLY("浅睡前期", BrainWaveBand.ALPHA, 8),
    THETA_6_LIGHT_SLEEP_LATE("浅睡后期", BrainWaveBand.THETA, 6),
    THETA_4_DEEP_SLEEP_EARLY("深睡前期", BrainWaveBand.THETA, 4),
    DELTA_2_DEEP_SLEEP_LATE("深睡后期", BrainWaveBand.DELTA, 2)
}
