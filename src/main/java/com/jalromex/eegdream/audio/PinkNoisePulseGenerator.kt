/*
 * Builds one short, fixed noise burst when constructed and then mixes it into caller-owned 16-bit
 * PCM buffers, either mono or interleaved stereo. The burst is filtered random noise under a
 * sine-squared envelope, scaled so its largest sample is 0.014 of full scale, and the fixed seed
 * makes it identical on every run. Both mixing methods share one cursor: start() rewinds it, and
 * each mix call continues from where the last one stopped, so a burst can span several buffers.
 */
package com.jalromex.eegdream.audio

import java.util.Random
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

internal class PinkNoisePulseGenerator(private val sampleRate: Int) {
    private val pulseSamples = (sampleRate * PULSE_SECONDS).roundToInt()
    private val pulse = createSoftPulse()
    /**
     * At 44100 Hz this rounds 529.2 to 529 samples, while the burst itself is 12348 samples long.
     */
    private val stereoDelaySamples = (sampleRate * STEREO_DELAY_SECONDS).roundToInt()
    /**
     * Starting at pulse.size means nothing plays until start() is called.
     */
    private var cursor = pulse.size

    fun start() {
        // Rewinds only when the cursor is at or past pulse.size, so a call during a burst does not
        // restart it; the stereo tail past pulse.size counts as finished.
        if (cursor >= pulse.size) cursor = 0
    }

    fun mixInto(output: ShortArray) {
        for (index in output.indices) {
            // Stops at the burst's end and leaves the rest of the buffer unchanged.
            if (cursor >= pulse.size) return
            output[index] = output[index].mixSample(pulse[cursor])
            cursor++
        }
    }

    fun mixIntoStereo(output: ShortArray) {
        var frame = 0
        // The buffer is interleaved left/right frames, so a trailing odd sample is skipped. The
        // cursor advances once per frame and runs on past the left channel's end until the
        // delayed right channel has played its tail.
        while (frame + 1 < output.size && cursor < pulse.size + stereoDelaySamples) {
            val leftSample = pulse.getOrElse(cursor) { 0.0 } * 0.92
            // The right channel trails the left by a short delay for a subtle stereo spread.
            val rightCursor = cursor - stereoDelaySamples
            output[frame] = output[frame].mixSample(leftSample)
            if (rightCursor >= 0) {
                output[frame + 1] = output[frame + 1].mixSample(pulse[rightCursor])
            }
            cursor++
            frame += 2
        }
    }

    private fun Short.mixSample(addition: Double): Short {
        // Scales the addition by 32767 and clamps the sum to the Short range; a 0.014 peak adds
        // about 459.
        val mixed = this + (addition * Short.MAX_VALUE).roundToInt()
        return mixed.coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
    }

    private fun createSoftPulse(): DoubleArray {
        val random = Random(280453204033L)
        var brown0 = 0.0
        var brown1 = 0.0
        var lowpass1 = 0.0
        var lowpass2 = 0.0
        var highpass = 0.0
        var previousLowpass = 0.0
        val raw = DoubleArray(pulseSamples)
        // One-pole coefficients: the two lowpass stages run in series, and the highpass stage is a
        // one-pole form that removes the slow drift the brown-noise sums build up.
        val lowpassAlpha = 1.0 - exp(-2.0 * PI * LOW_PASS_HZ / sampleRate)
        val highpassAlpha = exp(-2.0 * PI * HIGH_PASS_HZ / sampleRate)

        for (index in raw.indices) {
            val white = random.nextDouble() * 2.0 - 1.0
            brown0 = brown0 * 0.985 + white * 0.10
            brown1 = brown1 * 0.920 + white * 0.20
            val pinkLike = brown0 + brown1 + white * 0.08
            lowpass1 += lowpassAlpha * (pinkLike - lowpass1)
            lowpass2 += lowpassAlpha * (lowpass1 - lowpass2)
            highpass = highpassAlpha * (highpass + lowpass2 - previousLowpass)
            previousLowpass = lowpass2
            // The floor of 1 avoids dividing by zero for a one-sample burst; the envelope is 0 at
            // both ends and 1 in the middle.
            val progress = index.toDouble() / (pulseSamples - 1).coerceAtLeast(1)
            val envelope = sin(PI * progress).pow(2.0)
            raw[index] = highpass * envelope
        }

        // The 1e-9 floor keeps an all-zero burst from dividing by zero, and an empty burst falls
        // back to 1.0.
        val peak = raw.maxOfOrNull { abs(it) }?.coerceAtLeast(1e-9) ?: 1.0
        return DoubleArray(raw.size) { raw[it] / peak * PEAK_LEVEL }
    }

    companion object {
        private const val PULSE_SECONDS = 0.28
        private const val STEREO_DELAY_SECONDS = 0.012
        private const val LOW_PASS_HZ = 900.0
        private const val HIGH_PASS_HZ = 55.0
        private const val PEAK_LEVEL = 0.014
    }
}
