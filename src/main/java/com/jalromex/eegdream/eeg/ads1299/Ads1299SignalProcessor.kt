package com.jalromex.eegdream.eeg.ads1299

import com.jalromex.eegdream.domain.EegBands
import com.jalromex.eegdream.domain.EegSample
import com.jalromex.eegdream.domain.SignalInterpreter
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Turns the 250 Hz ADS1299 stream into one EegSample a second: band powers over the last 2 s,
 * attention and meditation from their ratios, poorSignal from contact and noise, and the second's
 * waveform decimated to 50 Hz (one value per 5-sample packet).
 */
class Ads1299SignalProcessor {
    private val filter = DcBlocker()
    // Last WINDOW_SAMPLES filtered values in µV, oldest first.
    private val window = ArrayDeque<Double>()
    private val waveform = mutableListOf<Float>()
    private var samplesThisSecond = 0
    private var railedThisSecond = false
    private var leadOffThisSecond = false

    fun accept(packet: Ads1299Packet, receivedAtUtcMillis: Long, leadOff: Boolean?): EegSample? {
        var packetSum = 0.0
        packet.samples.forEach { raw ->
            val microvolts = filter.next(raw * MICROVOLTS_PER_COUNT)
            packetSum += microvolts
            window.addLast(microvolts)
            if (window.size > WINDOW_SAMPLES) window.removeFirst()
            if (abs(raw) >= RAILED_COUNTS) railedThisSecond = true
        }
        // Averaging each 5-sample packet both low-passes and decimates 250 Hz to 50 Hz.
        waveform += (packetSum / packet.samples.size).toFloat()
        if (leadOff == true) leadOffThisSecond = true
        samplesThisSecond += packet.samples.size
        if (samplesThisSecond < SAMPLE_RATE_HZ) return null

        val sample = buildSample(receivedAtUtcMillis)
        samplesThisSecond = 0
        railedThisSecond = false
        leadOffThisSecond = false
        waveform.clear()
        return sample
    }

    fun reset() {
        filter.reset()
        window.clear()
        waveform.clear()
        samplesThisSecond = 0
        railedThisSecond = false
        leadOffThisSecond = false
    }

    private fun buildSample(timestampUtcMillis: Long): EegSample {
        val signal = window.toDoubleArray()
        val bands = EegBands(
            delta = bandPower(signal, 0.5, 2.75),
            theta = bandPower(signal, 3.5, 6.75),
            lowAlpha = bandPower(signal, 7.5, 9.25),
            highAlpha = bandPower(signal, 10.0, 11.75),
            lowBeta = bandPower(signal, 13.0, 16.75),
            highBeta = bandPower(signal, 18.0, 29.75),
            lowGamma = bandPower(signal, 31.0, 39.75),
            midGamma = bandPower(signal, 41.0, 49.75),
        )
        val poorSignal = poorSignal(signal.copyOfRange((signal.size - SAMPLE_RATE_HZ).coerceAtLeast(0), signal.size))
        val valid = poorSignal <= SignalInterpreter.VALID_SIGNAL_MAX
        // Amplitudes (square roots of power) keep the ratios from swinging to the extremes.
        val slow = sqrt(bands.theta.toDouble() + bands.lowAlpha + bands.highAlpha)
        val beta = sqrt(bands.lowBeta.toDouble() + bands.highBeta)
        val fast = sqrt(bands.lowBeta.toDouble() + bands.highBeta + bands.lowGamma + bands.midGamma)
        return EegSample(
            timestampUtcMillis = timestampUtcMillis,
            poorSignal = poorSignal,
            attention = if (valid) percent(beta, slow) else 0,
            meditation = if (valid) percent(slow, fast) else 0,
            bands = bands,
            waveformMicrovolts = waveform.toList(),
        )
    }

    private fun poorSignal(lastSecond: DoubleArray): Int {
        if (leadOffThisSecond || railedThisSecond) return POOR_SIGNAL_MAX
        val mean = lastSecond.average()
        val rms = sqrt(lastSecond.sumOf { (it - mean) * (it - mean) } / lastSecond.size)
        if (rms < FLAT_RMS_MICROVOLTS) return POOR_SIGNAL_MAX
        // 0 up to NOISY_RMS_MICROVOLTS, then rising to 200 at twice that.
        return ((rms / NOISY_RMS_MICROVOLTS - 1.0) * POOR_SIGNAL_MAX).roundToInt().coerceIn(0, POOR_SIGNAL_MAX)
    }

    private fun percent(part: Double, other: Double): Int =
        if (part + other <= 0.0) 0 else (100.0 * part / (part + other)).roundToInt()

    /**
     * Sum of the power in µV² at every 0.25 Hz from [fromHz] to [toHz], times POWER_SCALE, so that
     * a 10 µV alpha rhythm reads about ten thousand.
     */
    private fun bandPower(signal: DoubleArray, fromHz: Double, toHz: Double): Int {
        val steps = ((toHz - fromHz) / FREQUENCY_STEP_HZ).roundToInt()
        val total = hannPowers(signal, List(steps + 1) { fromHz + it * FREQUENCY_STEP_HZ }).sum()
        return (total * POWER_SCALE).coerceAtMost(Int.MAX_VALUE.toDouble()).toInt()
    }

    companion object {
        const val SAMPLE_RATE_HZ = 250
        /**
         * 4.5 V reference, gain 24, 24-bit signed: 4.5 / 24 / (2^23 - 1) V ≈ 0.0224 µV a count.
         */
        const val MICROVOLTS_PER_COUNT = 4.5 / 24.0 / 8_388_607.0 * 1_000_000.0
        /**
         * Within about 1% of full scale the input is taken as railed.
         */
        const val RAILED_COUNTS = 0x7F0000
        private const val WINDOW_SAMPLES = 2 * SAMPLE_RATE_HZ
        private const val FREQUENCY_STEP_HZ = 0.25
        private const val POWER_SCALE = 100.0
        private const val FLAT_RMS_MICROVOLTS = 0.5
        private const val NOISY_RMS_MICROVOLTS = 100.0
        private const val POOR_SIGNAL_MAX = 200
    }
}

/**
 * Power in µV² (A² / 2 for a sine of amplitude A) of the Hann-windowed [signal], less its mean, at
 * each of [frequenciesHz], by the Goertzel recurrence.
 */
internal fun hannPowers(signal: DoubleArray, frequenciesHz: List<Double>): DoubleArray {
    val n = signal.size
    if (n < 2) return DoubleArray(frequenciesHz.size)
    val mean = signal.average()
    val windowed = DoubleArray(n) { (signal[it] - mean) * (0.5 - 0.5 * cos(2.0 * PI * it / (n - 1))) }
    // A sine of amplitude A gives |X| = A * gain / 2, with gain the window's sum.
    val gain = (n - 1) / 2.0
    return DoubleArray(frequenciesHz.size) { index ->
        val coefficient = 2.0 * cos(2.0 * PI * frequenciesHz[index] / Ads1299SignalProcessor.SAMPLE_RATE_HZ)
        var s1 = 0.0
        var s2 = 0.0
        windowed.forEach { value ->
            val s = value + coefficient * s1 - s2
            s2 = s1
            s1 = s
        }
        2.0 * (s1 * s1 + s2 * s2 - coefficient * s1 * s2) / (gain * gain)
    }
}

/**
 * First-order high-pass (about 0.2 Hz at 250 Hz) that removes the electrode offset; it starts
 * from the first input so the offset gives no step.
 */
internal class DcBlocker {
    private var previousInput = Double.NaN
    private var previousOutput = 0.0

    fun next(input: Double): Double {
        if (previousInput.isNaN()) previousInput = input
        previousOutput = input - previousInput + 0.995 * previousOutput
        previousInput = input
        return previousOutput
    }

    fun reset() {
        previousInput = Double.NaN
        previousOutput = 0.0
    }
}
