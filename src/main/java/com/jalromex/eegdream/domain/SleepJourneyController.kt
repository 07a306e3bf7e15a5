/*
 * Turns each EEG sample into sleep-audio guidance, using state that persists across accept calls
 * until reset. During the first calibrationSeconds, valid samples build a personal baseline, and
 * the result carries only calibration progress. After that, each sample is compared with the
 * baseline averages to detect arousal. Enough arousal holds a gentle recovery profile for
 * recoveryHoldSeconds. Otherwise elapsed time and the onset assessment choose the stage and
 * profile.
 */
package com.jalromex.eegdream.domain

class SleepJourneyController(
    private val calibrationSeconds: Long = 120L,
    private val recoveryHoldSeconds: Long = 90L,
) {
    private val baseline = mutableListOf<Observation>()
    private var arousalStreak = 0
    /**
     * Long.MIN_VALUE means no recovery hold is active, because every elapsed time compares as not
     * below it.
     */
    private var recoveryUntilSeconds = Long.MIN_VALUE

    fun reset() {
        baseline.clear()
        arousalStreak = 0
        recoveryUntilSeconds = Long.MIN_VALUE
    }

    fun accept(sample: EegSample, elapsedSeconds: Long, assessment: SleepAssessment): SleepJourneyGuidance {
        // An invalid sample becomes null, so it is never added to the baseline and never counts as
        // arousal.
        val observation = sample.takeIf(SignalInterpreter::isValid)?.let {
            Observation(it.attention.coerceIn(0, 100), it.meditation.coerceIn(0, 100), BrainActivityAnalyzer.betaRelativePowerPercent(it))
        }
        if (elapsedSeconds < calibrationSeconds && observation != null) baseline += observation

        // coerceAtLeast(1) avoids dividing by zero when calibrationSeconds is 0; for example, 60
        // of 120 seconds gives 0.5.
        val progress = (elapsedSeconds.toFloat() / calibrationSeconds.coerceAtLeast(1L)).coerceIn(0f, 1f)
        if (elapsedSeconds < calibrationSeconds) {
            return SleepJourneyGuidance(calibrationProgress = progress)
        }

        // If no valid sample arrived during calibration, these fixed defaults stand in for the
        // averages.
        val baselineAttention = baseline.map(Observation::attention).averageOr(50.0)
        val baselineMeditation = baseline.map(Observation::meditation).averageOr(50.0)
        val baselineBeta = baseline.map(Observation::betaPercent).averageOr(18.0)
        // Arousal: attention and beta rise while meditation drops, all relative to the personal baseline
        val suddenArousal = observation != null &&
            observation.attention >= baselineAttention + 14.0 &&
            observation.meditation <= baselineMeditation - 9.0 &&
            observation.betaPercent >= baselineBeta + 7.0

        // A calm sample lowers the streak by one instead of clearing it, so arousal, arousal,
        // calm, arousal, arousal counts 1, 2, 1, 2, 3 and triggers.
        arousalStreak = if (suddenArousal) arousalStreak + 1 else (arousalStreak - 1).coerceAtLeast(0)
        if (arousalStreak >= REQUIRED_AROUSAL_SAMPLES) {
            // Clearing the streak means another three net arousal samples are needed; a new
            // trigger during a hold extends it.
            recoveryUntilSeconds = elapsedSeconds + recoveryHoldSeconds
            arousalStreak = 0
        }
        if (elapsedSeconds < recoveryUntilSeconds) {
            return SleepJourneyGuidance(
                stage = SleepJourneyStage.GENTLE_RECOVERY,
                profile = SleepAudioProfile.THETA_6_LIGHT_SLEEP_LATE,
                calibrationProgress = 1f,
                baselineReady = baseline.isNotEmpty(),
                message = "检测到持续波动，正在柔和降低音乐刺激",
            )
        }

        // With the default calibration, wind-down covers 2 to 8 minutes. Sleep onset covers 8 to
        // 18 minutes unless sleep is already detected, which skips straight to stabilizing.
        val stage = when {
            elapsedSeconds < WIND_DOWN_END_SECONDS -> SleepJourneyStage.WIND_DOWN
            elapsedSeconds < STABILIZING_START_SECONDS && !assessment.sleepDetected -> SleepJourneyStage.SLEEP_ONSET
            else -> SleepJourneyStage.STABILIZING
        }
        val profile = when (stage) {
            SleepJourneyStage.WIND_DOWN -> SleepAudioProfile.ALPHA_8_LIGHT_SLEEP_EARLY
            SleepJourneyStage.SLEEP_ONSET -> SleepAudioProfile.THETA_6_LIGHT_SLEEP_LATE
            SleepJourneyStage.STABILIZING -> if (assessment.state == BrainState.DEEP_SLEEP) {
                SleepAudioProfile.DELTA_2_DEEP_SLEEP_LATE
            } else {
                SleepAudioProfile.THETA_4_DEEP_SLEEP_EARLY
            }
            else -> SleepAudioProfile.ALPHA_10_READY_SLEEP
        }
        val message = when (stage) {
            SleepJourneyStage.WIND_DOWN -> "音乐正在根据个人基线逐渐放松"
            SleepJourneyStage.SLEEP_ONSET -> "旋律密度与明亮度正在缓慢降低"
            SleepJourneyStage.STABILIZING -> "保持低刺激、连续稳定的音乐陪伴"
            else -> ""
        }
        return SleepJourneyGuidance(stage, profile, 1f, baseline.isNotEmpty(), message)
    }

    private fun List<Int>.averageOr(default: Double) = if (isEmpty()) default else average()
    private data class Observation(val attention: Int, val meditation: Int, val betaPercent: Int)

    private companion object {
        const val REQUIRED_AROUSAL_SAMPLES = 3
        const val WIND_DOWN_END_SECONDS = 8 * 60L
        const val STABILIZING_START_SECONDS = 18 * 60L
    }
}
