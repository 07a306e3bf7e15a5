/*
 * Holds one assessment result; the defaults describe an awake reading with an unknown dominant
 * band and a score of zero.
 */
package com.jalromex.eegdream.domain

data class SleepAssessment(
    val state: BrainState = BrainState.AWAKE,
    val dominantBand: BrainWaveBand = BrainWaveBand.UNKNOWN,
    val audioProfile: SleepAudioProfile = SleepAudioProfile.ALPHA_10_READY_SLEEP,
    val sleepScore: Int = 0,
    val sleepDetected: Boolean = false
)
