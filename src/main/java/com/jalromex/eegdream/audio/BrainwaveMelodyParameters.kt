/*
 * Holds the values that shape the generated melody and applies a per-profile offset: deeper target
 * profiles push tempo, density and brightness lower and raise sleep depth.
 */
package com.jalromex.eegdream.audio

import com.jalromex.eegdream.domain.BrainWaveBand
import com.jalromex.eegdream.domain.SleepAudioProfile
import kotlin.math.max

data class BrainwaveMelodyParameters(
    val seed: Long,
    val tempoBpm: Double,
    val noteDensity: Double,
    val brightness: Double,
    val rootMidi: Int,
    val scaleIndex: Int,
    val dominantBand: BrainWaveBand,
    val sleepDepth: Double,
) {
    // Slows and darkens the melody according to the sleep stage targeted by the profile.
    fun forProfile(profile: SleepAudioProfile): BrainwaveMelodyParameters {
        val profileDepth =
            when (profile) {
                SleepAudioProfile.ALPHA_10_READY_SLEEP -> 0.05
                SleepAudioProfile.ALPHA_8_LIGHT_SLEEP_EARLY -> 0.25
                SleepAudioProfile.THETA_6_LIGHT_SLEEP_LATE -> 0.48
                SleepAudioProfile.THETA_4_DEEP_SLEEP_EARLY -> 0.72
                SleepAudioProfile.DELTA_2_DEEP_SLEEP_LATE -> 0.92
            }
        // Example: tempo 49.8 under THETA_4 becomes 49.8 - 0.72 * 7 = 44.76. Each value is then
        // clamped to its range, and sleep depth can only rise.
        return copy(
            tempoBpm = (tempoBpm - profileDepth * 7.0).coerceIn(42.0, 60.0),
            noteDensity = (noteDensity - profileDepth * 0.16).coerceIn(0.14, 0.58),
            brightness = (brightness - profileDepth * 0.18).coerceIn(0.12, 0.72),
            sleepDepth = max(sleepDepth, profileDepth),
        )
    }
}
