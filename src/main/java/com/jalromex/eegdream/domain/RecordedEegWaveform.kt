package com.jalromex.eegdream.domain

/**
 * A per-session raw EEG trace. Values are stored as tenths of a microvolt.
 */
data class RecordedEegWaveform(
    val startUtcMillis: Long,
    val sampleRateHz: Int = 50,
    val samplesDeciMicrovolts: ShortArray,
) {
    val sampleCount: Int get() = samplesDeciMicrovolts.size

    /**
     * 500 samples at 50 Hz give 10,000 ms; a rate below 1 is treated as 1.
     */
    val durationMillis: Long
        get() = sampleCount * 1_000L / sampleRateHz.coerceAtLeast(1)

    fun microvoltsAt(index: Int): Float = samplesDeciMicrovolts[index] / 10f
}
