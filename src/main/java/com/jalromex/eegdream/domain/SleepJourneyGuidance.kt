/*
 * Immutable per-sample result; its defaults describe calibration, which the controller returns
 * with only progress set.
 */
package com.jalromex.eegdream.domain

data class SleepJourneyGuidance(
    val stage: SleepJourneyStage = SleepJourneyStage.CALIBRATING,
    val profile: SleepAudioProfile = SleepAudioProfile.ALPHA_10_READY_SLEEP,
    val calibrationProgress: Float = 0f,
    val baselineReady: Boolean = false,
    val message: String = "正在建立个人静息基线",
)
