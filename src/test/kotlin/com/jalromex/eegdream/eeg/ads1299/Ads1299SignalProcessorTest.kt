/*
 * Tests Ads1299SignalProcessor by feeding it packets built from analytic signals. The signals are
 * sines, offsets, rails, flat lines and seeded noise. The checks cover the band powers, the
 * attention and meditation scores, validity, timestamps and the downsampled waveform of the
 * samples it emits. The packets helper samples a function of time at 250 Hz, five samples to a
 * packet, and converts microvolts to counts with the processor's own scale. The sine helper is
 * shared with the other ads1299 tests.
 */
package com.jalromex.eegdream.eeg.ads1299

import com.jalromex.eegdream.domain.BrainWaveBand
import com.jalromex.eegdream.domain.SignalInterpreter
import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Packets of 5 samples (20 ms) holding [microvolts] of the time in seconds, as the headband sends them. */
internal fun packets(seconds: Double, startSecond: Double = 0.0, microvolts: (Double) -> Double): List<Ads1299Packet> =
    List((seconds * 50).roundToInt()) { p ->
        val first = (startSecond * 250).roundToInt() + p * 5
        // The second argument grows by 4,000 per sample index, and each value is the microvolt
        // function at that sample's time, rounded to counts.
        Ads1299Packet(first, first * 4_000L, IntArray(5) { i ->
            (microvolts((first + i) / 250.0) / Ads1299SignalProcessor.MICROVOLTS_PER_COUNT).roundToInt()
        })
    }

/**
 * Returns a function of time in seconds giving a sine of the given frequency and peak microvolts.
 */
internal fun sine(hz: Double, microvolts: Double) = { t: Double -> microvolts * sin(2 * PI * hz * t) }

class Ads1299SignalProcessorTest {
    /**
     * Packets arrive 20 ms apart from 10,000 ms. accept returns null until it has a sample to
     * emit, and the nulls are dropped.
     */
    private fun samples(packets: List<Ads1299Packet>, leadOff: Boolean? = null) =
        Ads1299SignalProcessor().let { processor ->
            packets.mapIndexedNotNull { i, packet -> processor.accept(packet, 10_000L + i * 20L, leadOff) }
        }

    @Test
    fun `a 10 Hz rhythm gives one valid alpha sample a second with its 50 Hz waveform in microvolts`() {
        val alpha = sine(10.0, 20.0)
        // A 50 mV electrode offset and a little beta ride on the rhythm.
        val samples = samples(packets(3.0) { t -> 50_000 + alpha(t) + sine(20.0, 3.0)(t) }, leadOff = false)

        // One sample per 50 packets: packet 49 arrives at 10,000 + 49 × 20 = 10,980, and each
        // later sample comes 1 s after the one before.
        assertEquals(listOf(10_980L, 11_980L, 12_980L), samples.map { it.timestampUtcMillis })
        val last = samples.last()
        assertTrue(SignalInterpreter.isValid(last))
        assertEquals(BrainWaveBand.ALPHA, SignalInterpreter.assess(last).dominantBand)
        assertTrue(last.bands.highAlpha > 10 * last.bands.lowBeta)
        assertTrue(last.meditation > 80 && last.attention < 20)
        // 50 values for one second, the 250 Hz input reduced five to one.
        assertEquals(50, last.waveformMicrovolts.size)
        // Averaging 5 samples keeps 93% of a 10 Hz sine: 20 µV * 0.935 / √2 ≈ 13.2 µV rms.
        val rms = sqrt(last.waveformMicrovolts.sumOf { it.toDouble() * it } / 50)
        assertEquals(13.3, rms, 1.0)

        // A 22 Hz rhythm with no lead-off flag should raise attention above meditation.
        val beta = samples(packets(2.0, microvolts = sine(22.0, 15.0))).last()
        assertTrue(beta.attention > 50 && beta.meditation < 50)
    }

    @Test
    fun `lead-off, railed, flat or very noisy input gives an invalid sample`() {
        val rhythm = packets(2.0, microvolts = sine(10.0, 20.0))
        // A firmware lead-off flag alone makes poorSignal 200, even with a clean rhythm.
        assertEquals(200, samples(rhythm, leadOff = true).last().poorSignal)

        // Pinned near full scale (187.5 mV) while the rhythm still moves.
        val railed = packets(2.0) { t -> 186_900 + sine(10.0, 20.0)(t) }
        val flat = packets(2.0) { 1_000.0 }
        // Seeded so that the noisy input, and so the result, is the same on every run.
        val random = Random(3)
        val noisy = packets(2.0) { random.nextDouble(-500.0, 500.0) }
        listOf(railed, flat, noisy).forEach { input ->
            val sample = samples(input).last()
            assertTrue(sample.poorSignal > SignalInterpreter.VALID_SIGNAL_MAX)
            // An invalid sample carries zero attention.
            assertEquals(0, sample.attention)
        }
    }
}
