/*
 * Turns EEG samples into sleep assessments. A sample whose poorSignal lies outside
 * 0..VALID_SIGNAL_MAX yields SIGNAL_ISSUE. Otherwise its band powers become fractions of total
 * power, and these are combined with meditation and attention into a 0..100 sleep score. Threshold
 * rules then pick an audio profile, which alone fixes the brain state. assessAverage first folds
 * the valid samples of a list into one averaged sample and then runs the same path.
 */
package com.jalromex.eegdream.domain

object SignalInterpreter {
    const val VALID_SIGNAL_MAX = 50
    const val CONTACT_SIGNAL_MAX = 100

    /**
     * This check is looser than isValid: a poorSignal of 75 counts as contact but not as valid for
     * assessment, and negative values count as neither.
     */
    fun isContactDetected(sample: EegSample): Boolean {
        return sample.poorSignal in 0..CONTACT_SIGNAL_MAX
    }

    fun stateFor(sample: EegSample): BrainState = assess(sample).state

    fun assessAverage(samples: List<EegSample>): SleepAssessment {
        // averageSample returns null when no sample is valid, including for an empty list.
        val average = averageSample(samples) ?: return SleepAssessment(state = BrainState.SIGNAL_ISSUE)
        return assess(average)
    }

    fun averageSample(samples: List<EegSample>): EegSample? {
        val valid = samples.filter(::isValid)
        if (valid.isEmpty()) return null

        // Setting poorSignal to 0 lets the averaged sample pass isValid in assess. Each field is
        // an integer mean truncated toward zero, so attention values of 50 and 51 average to 50,
        // and the timestamp is the latest valid one.
        return EegSample(
            timestampUtcMillis = valid.maxOf { it.timestampUtcMillis },
            poorSignal = 0,
            attention = averageOf(valid) { it.attention },
            meditation = averageOf(valid) { it.meditation },
            bands = EegBands(
                delta = averageBand(valid) { it.delta },
                theta = averageBand(valid) { it.theta },
                lowAlpha = averageBand(valid) { it.lowAlpha },
                highAlpha = averageBand(valid) { it.highAlpha },
                lowBeta = averageBand(valid) { it.lowBeta },
                highBeta = averageBand(valid) { it.highBeta },
                lowGamma = averageBand(valid) { it.lowGamma },
                midGamma = averageBand(valid) { it.midGamma }
            )
        )
    }

    fun assess(sample: EegSample): SleepAssessment {
        if (!isValid(sample)) return SleepAssessment(state = BrainState.SIGNAL_ISSUE)

        val powers = sample.bandPowers()
        // Clamping the total to 1 avoids dividing by zero when every band power is zero or
        // negative; in that case all three fractions come out as 0.
        val total = powers.values.sum().coerceAtLeast(1L)
        val delta = powers.getValue(BrainWaveBand.DELTA).toDouble() / total
        val theta = powers.getValue(BrainWaveBand.THETA).toDouble() / total
        val alpha = powers.getValue(BrainWaveBand.ALPHA).toDouble() / total
        val slowFrequencyRatio = delta + theta
        // The band is UNKNOWN when the largest power is 0. On ties, the earliest entry in
        // bandPowers order wins, starting with DELTA.
        val dominantBand = powers.maxByOrNull { it.value }?.takeIf { it.value > 0L }?.key
            ?: BrainWaveBand.UNKNOWN
        val sleepScore = sleepScore(sample, slowFrequencyRatio)
        val audioProfile = audioProfileFor(sample, delta, theta, alpha, sleepScore)
        val brainState = when (audioProfile) {
            SleepAudioProfile.DELTA_2_DEEP_SLEEP_LATE -> BrainState.DEEP_SLEEP
            SleepAudioProfile.THETA_4_DEEP_SLEEP_EARLY,
            SleepAudioProfile.THETA_6_LIGHT_SLEEP_LATE -> BrainState.SUSPECTED_SLEEP
            SleepAudioProfile.ALPHA_8_LIGHT_SLEEP_EARLY -> BrainState.RELAXED
            SleepAudioProfile.ALPHA_10_READY_SLEEP -> BrainState.AWAKE
        }

        return SleepAssessment(
            state = brainState,
            dominantBand = dominantBand,
            audioProfile = audioProfile,
            sleepScore = sleepScore
        )
    }

    fun isValid(sample: EegSample) = sample.poorSignal in 0..VALID_SIGNAL_MAX

    // Sums as Long so large band powers don't overflow before averaging.
    private fun averageOf(valid: List<EegSample>, block: (EegSample) -> Int): Int {
        return (valid.sumOf { block(it).toLong() } / valid.size).toInt()
    }

    private fun averageBand(valid: List<EegSample>, block: (EegBands) -> Int): Int {
        return (valid.sumOf { block(it.bands).toLong() } / valid.size).toInt()
    }

    private fun EegSample.bandPowers(): Map<BrainWaveBand, Long> = mapOf(
        BrainWaveBand.DELTA to bands.delta.safePower(),
        BrainWaveBand.THETA to bands.theta.safePower(),
        BrainWaveBand.ALPHA to (bands.lowAlpha.safePower() + bands.highAlpha.safePower()),
        BrainWaveBand.BETA to (bands.lowBeta.safePower() + bands.highBeta.safePower()),
        BrainWaveBand.GAMMA to (bands.lowGamma.safePower() + bands.midGamma.safePower())
    )

    /**
     * The score weights meditation by 0.35, inverted attention by 0.20 and the slow-wave share by
     * 0.45, then truncates and clamps the result to 0..100. For example, meditation 80, attention
     * 30 and a ratio of 0.5 give 28 + 14 + 22.5 = 64.5, so the score is 64.
     */
    private fun sleepScore(sample: EegSample, slowFrequencyRatio: Double): Int {
        val meditationScore = sample.meditation.toDouble()
        val focusPenalty = (100 - sample.attention.coerceIn(0, 100)).toDouble()
        val slowWaveScore = 100.0 * slowFrequencyRatio
        return (meditationScore * 0.35 + focusPenalty * 0.20 + slowWaveScore * 0.45)
            .toInt()
            .coerceIn(0, 100)
    }

    private fun audioProfileFor(
        sample: EegSample,
        delta: Double,
        theta: Double,
        alpha: Double,
        sleepScore: Int
    ): SleepAudioProfile {
        val legacySleepCue = sample.meditation >= 70 && sample.attention <= 42
        // Branches are tried in order and the first match wins, so delta 0.40 with score 70 gives
        // DELTA_2 even if theta also passes, while theta 0.30 with score 58 and low delta falls to
        // THETA_6.
        return when {
            delta >= 0.34 && sleepScore >= 60 -> SleepAudioProfile.DELTA_2_DEEP_SLEEP_LATE
            theta >= 0.34 && sleepScore >= 64 -> SleepAudioProfile.THETA_4_DEEP_SLEEP_EARLY
            theta >= 0.26 && sleepScore >= 56 -> SleepAudioProfile.THETA_6_LIGHT_SLEEP_LATE
            legacySleepCue -> SleepAudioProfile.THETA_6_LIGHT_SLEEP_LATE
            alpha >= 0.32 || sleepScore >= 48 || sample.meditation >= 52 ->
                SleepAudioProfile.ALPHA_8_LIGHT_SLEEP_EARLY
            else -> SleepAudioProfile.ALPHA_10_READY_SLEEP
        }
    }

    /**
     * Negative band readings count as zero power.
     */
    private fun Int.safePower(): Long = coerceAtLeast(0).toLong()
}
