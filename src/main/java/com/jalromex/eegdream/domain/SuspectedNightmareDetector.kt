/*
 * Keeps a rolling history of EEG samples and flags a suspected nightmare when the latest stretch
 * shows sustained arousal compared with the earlier, sleep-like part of the same window. Each
 * accept call first adds an observation and trims the history. It then passes through gates for
 * window coverage, signal validity and a sleep-like baseline before it scores the change. The
 * history, the active-episode flag and the last event time persist across calls, so samples must
 * arrive in timestamp order, and reset clears all three.
 */
package com.jalromex.eegdream.domain

class SuspectedNightmareDetector(
    private val windowMillis: Long = 180_000L,
    private val recentMillis: Long = 45_000L,
    private val minimumBaselineSamples: Int = 45,
    private val minimumRecentSamples: Int = 15,
    private val minimumValidRatio: Double = 0.7,
    private val minimumBaselineSleepLikeRatio: Double = 0.65,
    private val cooldownMillis: Long = 20 * 60 * 1_000L
) {
    /**
     * Kept in arrival order; the trimming and the baseline/recent split assume timestamps never
     * decrease.
     */
    private val observations = ArrayDeque<Observation>()
    /**
     * Stays true while a suspicion continues and blocks further events until the score drops below
     * CLEAR_SCORE or a gate fails.
     */
    private var activeEpisode = false
    /**
     * MIN_VALUE marks that no event has been recorded yet, which lets the first event skip the
     * cooldown check.
     */
    private var lastEventUtcMillis = Long.MIN_VALUE

    fun accept(sample: EegSample, assessment: SleepAssessment): NightmareAssessment {
        val valid = SignalInterpreter.isValid(sample)
        observations.addLast(
            Observation(
                timestamp = sample.timestampUtcMillis,
                valid = valid,
                sleepLike = valid && assessment.state.sleepLike,
                betaPercent = BrainActivityAnalyzer.betaRelativePowerPercent(sample),
                attention = sample.attention.coerceIn(0, 100),
                meditation = sample.meditation.coerceIn(0, 100)
            )
        )
        // Drops samples older than the window but keeps the newest one at or before its start, so
        // the history can cover the whole window.
        while (observations.getOrNull(1)?.let { it.timestamp <= sample.timestampUtcMillis - windowMillis } == true) {
            observations.removeFirst()
        }
        if (observations.firstOrNull() == null) return NightmareAssessment()
        // Until the oldest kept sample is at least a full window older than the new one, the
        // baseline does not cover the window and no judgement is made.
        if (sample.timestampUtcMillis - observations.first().timestamp < windowMillis) {
            return NightmareAssessment(false, false, 0, "正在建立睡眠基线", null)
        }

        val recentStart = sample.timestampUtcMillis - recentMillis
        val baselineAll = observations.filter { it.timestamp < recentStart }
        val recentAll = observations.filter { it.timestamp >= recentStart }
        val baseline = baselineAll.filter { it.valid }
        val recent = recentAll.filter { it.valid }
        // coerceAtLeast(1) avoids dividing by zero when a side has no samples at all.
        val baselineValidRatio = baseline.size.toDouble() / baselineAll.size.coerceAtLeast(1)
        val recentValidRatio = recent.size.toDouble() / recentAll.size.coerceAtLeast(1)
        if (
            baseline.size < minimumBaselineSamples ||
            recent.size < minimumRecentSamples ||
            baselineValidRatio < minimumValidRatio ||
            recentValidRatio < minimumValidRatio
        ) {
            // Clearing the flag lets the next suspicion record a new event, still subject to the
            // cooldown.
            activeEpisode = false
            return NightmareAssessment(false, false, 0, "信号质量不足，暂停判断", null)
        }

        val baselineSleepLikeRatio = baseline.count { it.sleepLike }.toDouble() / baseline.size
        if (baselineSleepLikeRatio < minimumBaselineSleepLikeRatio) {
            activeEpisode = false
            return NightmareAssessment(true, false, 0, "尚未形成稳定睡眠背景", null)
        }

        val baselineBeta = baseline.map { it.betaPercent }.average()
        val betaRise = recent.map { it.betaPercent }.average() - baselineBeta
        val attentionRise = recent.map { it.attention }.average() - baseline.map { it.attention }.average()
        val meditationDrop = baseline.map { it.meditation }.average() - recent.map { it.meditation }.average()
        val recentAwakeRatio = recent.count { !it.sleepLike }.toDouble() / recent.size
        val peakBetaRise = (recent.maxOfOrNull { it.betaPercent } ?: 0) - baselineBeta

        val sustained = listOf(
            betaRise >= 6.0,
            attentionRise >= 12.0,
            meditationDrop >= 10.0,
            recentAwakeRatio >= 0.35,
            peakBetaRise >= 12.0
        )
        // The weights sum to 100, and each term is capped at its weight. For example, a betaRise
        // of 11 gives (11−4)/(18−4)=0.5, which yields 12 of 25 points.
        val riskScore = (
            scaledScore(betaRise, 4.0, 18.0, 25) +
                scaledScore(attentionRise, 6.0, 30.0, 22) +
                scaledScore(meditationDrop, 5.0, 30.0, 18) +
                scaledScore(recentAwakeRatio, 0.15, 0.80, 20) +
                scaledScore(peakBetaRise, 7.0, 30.0, 15)
            ).coerceIn(0, 100)
        // Both a high score and at least three threshold signs are required. peakBetaRise counts
        // as a sign, but buildReason never names it.
        val suspected = riskScore >= TRIGGER_SCORE && sustained.count { it } >= MINIMUM_SIGNS
        if (!suspected) {
            // Between CLEAR_SCORE and TRIGGER_SCORE the episode stays active, so a brief dip does
            // not allow a duplicate event.
            if (riskScore < CLEAR_SCORE) activeEpisode = false
            return NightmareAssessment(true, false, riskScore, "未发现持续的高唤醒变化", null)
        }

        val reason = buildReason(betaRise, attentionRise, meditationDrop, recentAwakeRatio)
        // An event is recorded only at the start of an episode, and only once cooldownMillis has
        // passed since the previous event.
        val canRecord = !activeEpisode &&
            (lastEventUtcMillis == Long.MIN_VALUE ||
                sample.timestampUtcMillis - lastEventUtcMillis >= cooldownMillis)
        val event = if (canRecord) {
            NightmareEvent(
                startUtcMillis = recent.first().timestamp,
                endUtcMillis = sample.timestampUtcMillis,
                riskScore = riskScore,
                reason = reason
            ).also { lastEventUtcMillis = sample.timestampUtcMillis }
        } else null
        activeEpisode = true
        return NightmareAssessment(true, true, riskScore, reason, event)
    }

    fun reset() {
        observations.clear()
        activeEpisode = false
        lastEventUtcMillis = Long.MIN_VALUE
    }

    private fun scaledScore(value: Double, start: Double, full: Double, weight: Int): Int {
        // Values at or below start give 0, and values past full give the whole weight. The result
        // is truncated toward zero.
        if (value <= start) return 0
        val ratio = ((value - start) / (full - start)).coerceIn(0.0, 1.0)
        return (ratio * weight).toInt()
    }

    private fun buildReason(
        betaRise: Double,
        attentionRise: Double,
        meditationDrop: Double,
        awakeRatio: Double
    ): String {
        val reasons = buildList {
            if (betaRise >= 6.0) add("快波持续增强")
            if (attentionRise >= 12.0) add("注意力升高")
            if (meditationDrop >= 10.0) add("放松度下降")
            if (awakeRatio >= 0.35) add("出现短暂觉醒趋势")
        }
        // The fallback covers the case where only the peak beta rise, or the score alone, met a
        // threshold.
        return reasons.joinToString("、").ifBlank { "出现持续高唤醒变化" }
    }

    private data class Observation(
        val timestamp: Long,
        val valid: Boolean,
        val sleepLike: Boolean,
        val betaPercent: Int,
        val attention: Int,
        val meditation: Int
    )

    private companion object {
        const val TRIGGER_SCORE = 60
        const val CLEAR_SCORE = 42
        const val MINIMUM_SIGNS = 3
    }
}
