package com.jalromex.eegdream.domain

/**
 * One second of EEG: poorSignal 0..200 (0..50 valid), attention and meditation 0..100, the eight
 * band powers, and that second's waveform in µV at 50 Hz (empty when none was kept).
 */
data class EegSample(
    val timestampUtcMillis: Long,
    val poorSignal: Int,
    val attention: Int,
    val meditation: Int,
    val bands: EegBands,
    val waveformMicrovolts: List<Float> = emptyList(),
)
