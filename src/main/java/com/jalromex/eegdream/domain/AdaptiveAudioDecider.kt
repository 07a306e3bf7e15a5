/*
 * Turns a batch of EEG samples into a conservative step for the sleep audio profile. Valid samples
 * are sorted by time and split into an earlier and a later half. trendMetrics averages each half,
 * and the later-minus-earlier differences decide the outcome. A deepening trend lowers the profile
 * at once. An arousal trend must appear in two consecutive calls before the profile rises; the
 * first one only asks for lower volume. consecutiveArousalWindows carries that count between
 * calls, and reset() clears it so a new stream of windows does not inherit a pending arousal.
 */
package com.jalromex.eegdream.domain

/** 根据注意力和简化频带信号给出保守的自适应音频决策。 */
class AdaptiveAudioDecider {
    /**
     * Counts back-to-back calls that showed the arousal signal. Every path resets it except
     * REDUCE_VOLUME, which increments it, and the empty-batch path, which leaves it unchanged.
     */
    private var consecutiveArousalWindows = 0

    fun reset() {
        consecutiveArousalWindows = 0
    }

    fun decide(
        samples: List<EegSample>,
        currentProfile: SleepAudioProfile
    ): AdaptiveAudioDecision {
        // An empty batch holds with ratio 0.0 and keeps the arousal count, so arousal, then an
        // empty batch, then arousal still raises the frequency.
        if (samples.isEmpty()) {
            return hold(currentProfile, reason = "本轮没有收到脑波数据", validRatio = 0.0)
        }

        // Sorting matters because the halves are split by position, so the earlier half must
        // really hold the older samples.
        val validSamples = samples
            .filter(SignalInterpreter::isValid)
            .sortedBy(EegSample::timestampUtcMillis)
        // Both gates must pass. With 10 samples, 8 valid gives 0.8 and passes, while 7 valid
        // fails. A batch of 3, all valid, still fails because it has fewer than 4 valid samples.
        val validRatio = validSamples.size.toDouble() / samples.size.toDouble()
        if (validRatio < MIN_VALID_SAMPLE_RATIO || validSamples.size < MIN_TREND_SAMPLES) {
            consecutiveArousalWindows = 0
            return hold(
                currentProfile,
                reason = "有效信号不足，保持当前音频",
                validRatio = validRatio
            )
        }

        // With an odd count the later half gets the extra sample: 5 valid samples split into 2
        // earlier and 3 later.
        val midpoint = validSamples.size / 2
        val earlier = trendMetrics(validSamples.subList(0, midpoint))
        val later = trendMetrics(validSamples.subList(midpoint, validSamples.size))
        // These are differences of integer means, which trendMetrics truncates, so small drifts
        // can round to zero.
        val attentionChange = later.attention - earlier.attention
        val meditationChange = later.meditation - earlier.meditation
        val slowWaveChange = later.slowWaveRatio - earlier.slowWaveRatio
        val fastWaveChange = later.fastWaveRatio - earlier.fastWaveRatio

        // All three conditions must hold, and a change of exactly 5 counts. Example: attention
        // 40→34 (−6), meditation 50→56 (+6) and slow ratio 0.60→0.66 (+0.06) lower the profile.
        // Deepening needs attention to fall by 5 and arousal needs it to rise by 5, so both can
        // never be true at once.
        val deepeningSignal =
            attentionChange <= -ESENSE_TREND_THRESHOLD &&
                meditationChange >= ESENSE_TREND_THRESHOLD &&
                slowWaveChange >= WAVE_RATIO_TREND_THRESHOLD
        // Meditation and the slow ratio are not checked for arousal.
        val arousalSignal =
            attentionChange >= ESENSE_TREND_THRESHOLD &&
                fastWaveChange >= WAVE_RATIO_TREND_THRESHOLD

        return when {
            deepeningSignal -> {
                consecutiveArousalWindows = 0
                AdaptiveAudioDecision(
                    action = AdaptiveAudioAction.LOWER_FREQUENCY,
                    nextProfile = currentProfile.lowerFrequency(),
                    reason = "注意力下降、冥想值和慢波上升，音频降低一个档位",
                    validSampleRatio = validRatio,
                    attentionChange = attentionChange,
                    meditationChange = meditationChange,
                    slowWaveChange = slowWaveChange,
                    fastWaveChange = fastWaveChange
                )
            }

            arousalSignal -> {
                // The first arousal window keeps the profile and only asks for lower volume. The
                // second consecutive one raises the profile and resets the count, so a third
                // starts again at REDUCE_VOLUME.
                consecutiveArousalWindows += 1
                if (consecutiveArousalWindows >= 2) {
                    consecutiveArousalWindows = 0
                    AdaptiveAudioDecision(
                        action = AdaptiveAudioAction.RAISE_FREQUENCY,
                        nextProfile = currentProfile.raiseFrequency(),
                        reason = "连续两轮注意力与快波上升，音频升高一个档位",
                        validSampleRatio = validRatio,
                        attentionChange = attentionChange,
                        meditationChange = meditationChange,
                        slowWaveChange = slowWaveChange,
                        fastWaveChange = fastWaveChange
                    )
                } else {
                    AdaptiveAudioDecision(
                        action = AdaptiveAudioAction.REDUCE_VOLUME,
                        nextProfile = currentProfile,
                        reason = "注意力与快波同时上升，先降低音量观察",
                        validSampleRatio = validRatio,
                        attentionChange = attentionChange,
                        meditationChange = meditationChange,
                        slowWaveChange = slowWaveChange,
                        fastWaveChange = fastWaveChange
                    )
                }
            }

            else -> {
                // The reason text marks the case where attention rose by at least 5 but the fast
                // ratio did not follow.
                consecutiveArousalWindows = 0
                AdaptiveAudioDecision(
                    action = AdaptiveAudioAction.HOLD,
                    nextProfile = currentProfile,
                    reason = if (attentionChange >= ESENSE_TREND_THRESHOLD) {
                        "注意力上升但快波未同步上升，视为正常波动"
                    } else {
                        "脑波趋势基本稳定，保持当前音频"
                    },
                    validSampleRatio = validRatio,
                    attentionChange = attentionChange,
                    meditationChange = meditationChange,
                    slowWaveChange = slowWaveChange,
                    fastWaveChange = fastWaveChange
                )
            }
        }
    }

    /**
     * Used for early exits before any trend is computed, so the four change fields keep their zero
     * defaults.
     */
    private fun hold(
        profile: SleepAudioProfile,
        reason: String,
        validRatio: Double
    ): AdaptiveAudioDecision =
        AdaptiveAudioDecision(
            action = AdaptiveAudioAction.HOLD,
            nextProfile = profile,
            reason = reason,
            validSampleRatio = validRatio
        )

    /**
     * Moves one step down the profile order. DELTA_2_DEEP_SLEEP_LATE is the floor, so lowering it
     * returns itself.
     */
    private fun SleepAudioProfile.lowerFrequency(): SleepAudioProfile = when (this) {
        SleepAudioProfile.ALPHA_10_READY_SLEEP -> SleepAudioProfile.ALPHA_8_LIGHT_SLEEP_EARLY
        SleepAudioProfile.ALPHA_8_LIGHT_SLEEP_EARLY -> SleepAudioProfile.THETA_6_LIGHT_SLEEP_LATE
        SleepAudioProfile.THETA_6_LIGHT_SLEEP_LATE -> SleepAudioProfile.THETA_4_DEEP_SLEEP_EARLY
        SleepAudioProfile.THETA_4_DEEP_SLEEP_EARLY,
        SleepAudioProfile.DELTA_2_DEEP_SLEEP_LATE -> SleepAudioProfile.DELTA_2_DEEP_SLEEP_LATE
    }

    /**
     * Moves one step up. ALPHA_10_READY_SLEEP is the ceiling and maps to itself.
     */
    private fun SleepAudioProfile.raiseFrequency(): SleepAudioProfile = when (this) {
        SleepAudioProfile.ALPHA_10_READY_SLEEP,
        SleepAudioProfile.ALPHA_8_LIGHT_SLEEP_EARLY -> SleepAudioProfile.ALPHA_10_READY_SLEEP
        SleepAudioProfile.THETA_6_LIGHT_SLEEP_LATE -> SleepAudioProfile.ALPHA_8_LIGHT_SLEEP_EARLY
        SleepAudioProfile.THETA_4_DEEP_SLEEP_EARLY -> SleepAudioProfile.THETA_6_LIGHT_SLEEP_LATE
        SleepAudioProfile.DELTA_2_DEEP_SLEEP_LATE -> SleepAudioProfile.THETA_4_DEEP_SLEEP_EARLY
    }

    /**
     * Band values are clamped to at least 0 and summed as Long. Alpha counts only in the total.
     * Example: delta 300, theta 200, alpha 100+100, beta 100+100, gamma 50+50 give a total of
     * 1000, a slow ratio of 0.5 and a fast ratio of 0.3.
     */
    private fun trendMetrics(samples: List<EegSample>): TrendMetrics {
        // The denominator is at least 1 so an empty list cannot divide by zero; the mean uses
        // integer division.
        val denominator = samples.size.coerceAtLeast(1)
        val attention = samples.sumOf(EegSample::attention) / denominator
        val meditation = samples.sumOf(EegSample::meditation) / denominator
        val delta = samples.sumOf { it.bands.delta.coerceAtLeast(0).toLong() }
        val theta = samples.sumOf { it.bands.theta.coerceAtLeast(0).toLong() }
        val lowAlpha = samples.sumOf { it.bands.lowAlpha.coerceAtLeast(0).toLong() }
        val highAlpha = samples.sumOf { it.bands.highAlpha.coerceAtLeast(0).toLong() }
        val lowBeta = samples.sumOf { it.bands.lowBeta.coerceAtLeast(0).toLong() }
        val highBeta = samples.sumOf { it.bands.highBeta.coerceAtLeast(0).toLong() }
        val lowGamma = samples.sumOf { it.bands.lowGamma.coerceAtLeast(0).toLong() }
        val midGamma = samples.sumOf { it.bands.midGamma.coerceAtLeast(0).toLong() }
        // Coercing the total to at least 1 makes all-zero bands give ratios of 0.0 instead of NaN.
        val coarseTotal = (delta + theta + lowAlpha + highAlpha + lowBeta + highBeta + lowGamma + midGamma)
            .coerceAtLeast(1L)
            .toDouble()
        return TrendMetrics(
            attention = attention,
            meditation = meditation,
            slowWaveRatio = (delta + theta) / coarseTotal,
            fastWaveRatio = (lowBeta + highBeta + lowGamma + midGamma) / coarseTotal
        )
    }

    private data class TrendMetrics(
        val attention: Int,
        val meditation: Int,
        val slowWaveRatio: Double,
        val fastWaveRatio: Double
    )

    private companion object {
        const val MIN_VALID_SAMPLE_RATIO = 0.80
        const val MIN_TREND_SAMPLES = 4
        const val ESENSE_TREND_THRESHOLD = 5
        const val WAVE_RATIO_TREND_THRESHOLD = 0.05
    }
}
