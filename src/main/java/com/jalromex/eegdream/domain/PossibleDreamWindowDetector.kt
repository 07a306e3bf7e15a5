/*
 * Reports, once per run, when the latest window of samples, five minutes by default, is mostly
 * valid and mostly sleep-like. Each accept appends an observation and trims the old ones, keeping
 * one anchor at or before the window start. It then checks the span, the valid count and two
 * ratios. After the first true result it returns false until reset.
 */
package com.jalromex.eegdream.domain

import kotlin.collections.ArrayDeque

class PossibleDreamWindowDetector(
    private val requiredWindowMillis: Long = 5 * 60 * 1_000L,
    private val minimumValidSamples: Int = 60,
    private val minimumValidRatio: Double = 0.75,
    private val minimumSleepLikeRatio: Double = 0.7,
) {
    private val observations = ArrayDeque<Observation>()
    private var triggered = false

    fun accept(
        sample: EegSample,
        assessment: SleepAssessment,
    ): Boolean {
        // Latched: only reset allows another trigger.
        if (triggered) return false

        val valid = SignalInterpreter.isValid(sample)
        observations.addLast(
            Observation(
                timestamp = sample.timestampUtcMillis,
                valid = valid,
                sleepLike = valid && assessment.state.sleepLike,
            ),
        )

        // Trimming only removes the head while the second observation is also at or before the
        // window start.
        val windowStart = sample.timestampUtcMillis - requiredWindowMillis
        // The newest observation at or before the window start is kept, so the span can cover the
        // window.
        while (observations.getOrNull(1)?.timestamp?.let { it <= windowStart } == true) {
            observations.removeFirst()
        }

        val first = observations.firstOrNull() ?: return false
        // The kept span must cover the whole window; for example, a first observation at 0 and a
        // sample at 299,999 ms gives false.
        if (sample.timestampUtcMillis - first.timestamp < requiredWindowMillis) return false

        val validCount = observations.count { it.valid }
        if (validCount < minimumValidSamples) return false

        val validRatio = validCount.toDouble() / observations.size.coerceAtLeast(1)
        // sleepLike implies valid, so this ratio is taken over valid observations only. For
        // example, 80 observations with 64 valid (0.8) and 48 sleep-like (0.75) pass the defaults.
        val sleepLikeRatio = observations.count { it.sleepLike }.toDouble() / validCount
        if (validRatio < minimumValidRatio || sleepLikeRatio < minimumSleepLikeRatio) {
            return false
        }

        triggered = true
        return true
    }

    fun reset() {
        observations.clear()
        triggered = false
    }

    private data class Observation(
        val timestamp: Long,
        val valid: Boolean,
        val sleepLike: Boolean,
    )
}
