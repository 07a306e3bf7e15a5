/*
 * Turns one EEG sample into melody parameters. Band powers are log-compressed, grouped into five
 * bands and normalized to ratios. These ratios are blended with attention and meditation into
 * relaxation and sleep depth, which set tempo, density and brightness. A hash of the quantized
 * inputs picks the seed, root and scale. Invalid or all-zero input yields null.
 */
package com.jalromex.eegdream.audio

import com.jalromex.eegdream.domain.BrainWaveBand
import com.jalromex.eegdream.domain.EegSample
import com.jalromex.eegdream.domain.SignalInterpreter
import com.jalromex.eegdream.domain.SleepAudioProfile
import kotlin.math.ln1p
import kotlin.math.roundToInt

object BrainwaveMelodyMapper {
    private const val SCALES_COUNT = 3

    /**
     * Fixed values that need no sample; unlike from(), they are not passed through forProfile.
     */
    fun defaultParameters(): BrainwaveMelodyParameters =
        BrainwaveMelodyParameters(
            seed = 0x454547L,
            tempoBpm = 52.0,
            noteDensity = 0.34,
            brightness = 0.35,
            rootMidi = 48,
            scaleIndex = 0,
            dominantBand = BrainWaveBand.UNKNOWN,
            sleepDepth = 0.35,
        )

    fun from(sample: EegSample, profile: SleepAudioProfile): BrainwaveMelodyParameters? {
        if (!SignalInterpreter.isValid(sample)) return null
        // ln1p keeps zero power at 0 and flattens large values; the paired sub-bands are summed
        // after the log.
        val values =
            doubleArrayOf(
                logPower(sample.bands.delta),
                logPower(sample.bands.theta),
                logPower(sample.bands.lowAlpha) + logPower(sample.bands.highAlpha),
                logPower(sample.bands.lowBeta) + logPower(sample.bands.highBeta),
                logPower(sample.bands.lowGamma) + logPower(sample.bands.midGamma),
            )
        val total = values.sum()
        // Every power zero or negative makes the total 0, and dividing by it would give NaN
        // ratios.
        if (total <= 0.0) return null
        val ratios = values.map { it / total }
        val dominant =
            listOf(BrainWaveBand.DELTA, BrainWaveBand.THETA, BrainWaveBand.ALPHA, BrainWaveBand.BETA, BrainWaveBand.GAMMA)[
                ratios.indices.maxByOrNull { ratios[it] } ?: 0
            ]
        val attention = sample.attention.coerceIn(0, 100) / 100.0
        val meditation = sample.meditation.coerceIn(0, 100) / 100.0
        val lowEnergy = ratios[0] + ratios[1]
        val highEnergy = ratios[3] + ratios[4]
        val relaxation = (meditation * 0.34 + lowEnergy * 0.32 + ratios[2] * 0.22 - attention * 0.24 - highEnergy * 0.18)
            .coerceIn(-0.35, 0.75)
        val sleepDepth = (ratios[0] * 0.48 + ratios[1] * 0.34 + meditation * 0.18 - highEnergy * 0.20).coerceIn(0.0, 1.0)
        val seed = eegSeed(sample, ratios)
        // Example: attention 0, meditation 100 and all ratios 0.2 give relaxation 0.44, sleep
        // depth 0.264 and tempo 55 - 4.4 - 0.79 ≈ 49.8 BPM before forProfile.
        return BrainwaveMelodyParameters(
            seed = seed,
            tempoBpm = (55.0 - relaxation * 10.0 - sleepDepth * 3.0).coerceIn(44.0, 60.0),
            noteDensity = (0.34 + highEnergy * 0.32 - lowEnergy * 0.18 - relaxation * 0.12).coerceIn(0.16, 0.56),
            brightness = (0.28 + ratios[2] * 0.42 + highEnergy * 0.18 - sleepDepth * 0.20).coerceIn(0.14, 0.70),
            rootMidi = 46 + (seed.positiveMod(5).toInt()),
            scaleIndex = (seed ushr 8).positiveMod(SCALES_COUNT.toLong()).toInt(),
            dominantBand = dominant,
            sleepDepth = sleepDepth,
        ).forProfile(profile)
    }

    private fun logPower(value: Int): Double = ln1p(value.coerceAtLeast(0).toDouble())

    // FNV-1a style hash over quantized attention, meditation and band ratios.
    private fun eegSeed(sample: EegSample, ratios: List<Double>): Long {
        var hash = -0x340d631b7bdddcdbL
        // Dividing by 5 and rounding ratios to whole percent lets nearby samples produce the same
        // seed.
        val quantized =
            buildList {
                add(sample.attention / 5)
                add(sample.meditation / 5)
                ratios.forEach { add((it * 100.0).roundToInt()) }
            }
        quantized.forEach { value ->
            hash = hash xor value.toLong()
            hash *= 0x100000001b3L
        }
        return hash
    }

    /**
     * Kotlin's % keeps the dividend's sign, so -7 mod 5 becomes (-2 + 5) % 5 = 3.
     */
    private fun Long.positiveMod(divisor: Long): Long = ((this % divisor) + divisor) % divisor
}
