/*
 * Smooths per-sample assessments into a latched sleep flag. Sleep is entered after
 * consecutiveSleepSamples sleep-like samples in a row. It is left only after
 * consecutiveAwakeSamples AWAKE samples in a row. Signal-issue samples leave both streaks
 * untouched and report the current flag.
 */
package com.jalromex.eegdream.domain

class SleepOnsetDetector(
    private val consecutiveSleepSamples: Int = 3,
    private val consecutiveAwakeSamples: Int = 5,
) {
    private var sleepLikeStreak = 0
    private var awakeStreak = 0
    private var enteredSleep = false

    fun accept(sample: EegSample): SleepAssessment {
        val assessment = SignalInterpreter.assess(sample)
        if (assessment.state == BrainState.SIGNAL_ISSUE) {
            return assessment.copy(sleepDetected = enteredSleep)
        }
        if (assessment.state.sleepLike) {
            sleepLikeStreak++
            awakeStreak = 0
        } else {
            sleepLikeStreak = 0
            // A state that is neither sleep-like nor AWAKE clears both streaks, so the wake count
            // starts over.
            if (assessment.state == BrainState.AWAKE) awakeStreak++ else awakeStreak = 0
        }
        // The sleep check runs before the awake check, but the two streaks cannot both be nonzero,
        // so they never conflict.
        if (sleepLikeStreak >= consecutiveSleepSamples) enteredSleep = true
        if (awakeStreak >= consecutiveAwakeSamples) enteredSleep = false
        return assessment.copy(sleepDetected = enteredSleep)
    }

    fun reset() {
        sleepLikeStreak = 0
        awakeStreak = 0
        enteredSleep = false
    }
}
