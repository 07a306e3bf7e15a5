/*
 * Turns recorded EEG samples into beta-wave percentages, a packed 16-bit waveform, and five-minute
 * segments with Chinese summary text. `segments` splits the session window and passes each slice
 * to `buildSegment`. `buildSegment` keeps only the samples `SignalInterpreter` accepts, computes
 * beta statistics with `betaRelativePowerPercent`, and averages attention and meditation. The
 * object holds no state, so its functions can be called in any order.
 */
package com.jalromex.eegdream.domain

import kotlin.math.min
import kotlin.math.roundToInt

object BrainActivityAnalyzer {
    /**
     * Five minutes in milliseconds; `segments` rounds the session length up to whole multiples of
     * this.
     */
    const val SEGMENT_DURATION_MILLIS: Long = 5L * 60L * 1000L

    fun betaRelativePowerPercent(sample: EegSample): Int {
        val bands = sample.bands
        val allBands = listOf(
            bands.delta,
            bands.theta,
            bands.lowAlpha,
            bands.highAlpha,
            bands.lowBeta,
            bands.highBeta,
            bands.lowGamma,
            bands.midGamma
        ).map { it.coerceAtLeast(0).toLong() }

        val total = allBands.sum()
        // If every band is zero or negative, this returns 0 instead of dividing by zero.
        if (total <= 0L) return 0

        // Indices 4 and 5 are lowBeta and highBeta in the list above. Adding total/2 before
        // dividing rounds to the nearest integer: beta 333 of total 1000 gives (33300+500)/1000 =
        // 33.
        val beta = allBands[4] + allBands[5]
        return ((beta * 100L + total / 2L) / total).toInt().coerceIn(0, 100)
    }

    fun betaPoints(samples: List<EegSample>): List<BetaWavePoint> =
        samples.map { sample ->
            BetaWavePoint(sample.timestampUtcMillis, betaRelativePowerPercent(sample))
        }

    fun recordedWaveform(samples: List<EegSample>): RecordedEegWaveform? {
        // Samples without waveform data are dropped, and null is returned when none remain.
        val usableSamples = samples.filter { it.waveformMicrovolts.isNotEmpty() }
        if (usableSamples.isEmpty()) return null

        val totalSamples = usableSamples.sumOf { it.waveformMicrovolts.size }
        // The array is sized to the exact total, so the cursor fills every slot exactly once.
        val data = ShortArray(totalSamples)
        var cursor = 0
        usableSamples.forEach { sample ->
            sample.waveformMicrovolts.forEach { microvolt ->
                // Stored in tenths of a microvolt, clamped to the 16-bit range.
                data[cursor++] = (microvolt * 10f).roundToInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
            }
        }
        // The start is set one second before the first usable sample's timestamp, floored at zero.
        // The 50 Hz rate below is a literal and is not derived from the samples.
        val startMillis = (usableSamples.first().timestampUtcMillis - 1_000L).coerceAtLeast(0L)
        return RecordedEegWaveform(
            startUtcMillis = startMillis,
            sampleRateHz = 50,
            samplesDeciMicrovolts = data
        )
    }

    fun segments(
        sessionStartUtcMillis: Long,
        sessionEndUtcMillis: Long,
        samples: List<EegSample>,
    ): List<BrainActivitySegment> {
        // With no samples, this falls back to the session start, so the end computed next can
        // never be earlier than the start.
        val lastSampleTime = samples.maxOfOrNull { it.timestampUtcMillis } ?: sessionStartUtcMillis
        // The window is stretched to cover the latest sample and never ends before it starts.
        val effectiveEnd = sessionEndUtcMillis.coerceAtLeast(lastSampleTime).coerceAtLeast(sessionStartUtcMillis)
        val duration = (effectiveEnd - sessionStartUtcMillis).coerceAtLeast(0L)
        // Ceiling division: a 12-minute session (720000 ms) gives (720000+299999)/300000 = 3
        // segments. A zero duration still yields one segment.
        val segmentCount = ((duration + SEGMENT_DURATION_MILLIS - 1L) / SEGMENT_DURATION_MILLIS)
            .toInt()
            .coerceAtLeast(1)

        return (0 until segmentCount.coerceAtLeast(1)).map { index ->
            val start = sessionStartUtcMillis + index * SEGMENT_DURATION_MILLIS
            // The last segment is cut at `effectiveEnd`, so it can be shorter than five minutes;
            // for 12 minutes it runs from 600000 to 720000.
            val end = min(start + SEGMENT_DURATION_MILLIS, effectiveEnd)
            // The last segment also includes samples stamped exactly at the end.
            val segmentSamples = samples.filter { sample ->
                sample.timestampUtcMillis >= start &&
                    (sample.timestampUtcMillis < end || index == segmentCount - 1 && sample.timestampUtcMillis <= effectiveEnd)
            }
            buildSegment(index, start, end, segmentSamples)
        }
    }

    private fun buildSegment(
        index: Int,
        startUtcMillis: Long,
        endUtcMillis: Long,
        samples: List<EegSample>,
    ): BrainActivitySegment {
        // Only samples that `SignalInterpreter.isValid` accepts count toward the statistics and
        // `validSampleCount`.
        val validSamples = samples.filter(SignalInterpreter::isValid)
        // A segment with no valid samples still gets an entry, with zero beta and text asking to
        // check electrode contact, so the list keeps one item per index.
        if (validSamples.isEmpty()) {
            return BrainActivitySegment(
                index = index,
                startUtcMillis = startUtcMillis,
                endUtcMillis = endUtcMillis,
                averageBeta = 0,
                peakBeta = 0,
                validSampleCount = 0,
                text = "第${index + 1}段有效脑电样本不足，建议检查佩戴接触后继续采集。"
            )
        }

        val betaValues = validSamples.map(::betaRelativePowerPercent)
        // `average()` is floating point, and `toInt` truncates it, so 12.9 becomes 12.
        val averageBeta = betaValues.average().toInt()
        val peakBeta = betaValues.maxOrNull() ?: 0
        // Integer division truncates both the attention and meditation averages.
        val averageAttention = validSamples.sumOf { it.attention } / validSamples.size
        val averageMeditation = validSamples.sumOf { it.meditation } / validSamples.size
        val profile = SignalInterpreter.assessAverage(validSamples).audioProfile
        // Average beta picks the soundscape wording: 25 and above, 12 to 24, or below 12.
        val soundscape = when {
            averageBeta >= 25 -> "声景会提高动态和旋律活动度。"
            averageBeta >= 12 -> "声景会保持中等起伏。"
            else -> "声景会采用更平缓的旋律与动态。"
        }
        // There is no else branch, so this when must cover every `SleepAudioProfile` value to
        // compile.
        val textProfile = when (profile) {
            SleepAudioProfile.ALPHA_10_READY_SLEEP -> "仍处于准备入睡状态，意识活动较清晰"
            SleepAudioProfile.ALPHA_8_LIGHT_SLEEP_EARLY -> "进入浅睡前期，清醒感开始下降"
            SleepAudioProfile.THETA_6_LIGHT_SLEEP_LATE -> "进入浅睡后期，脑内活动更趋松散"
            SleepAudioProfile.THETA_4_DEEP_SLEEP_EARLY -> "进入深睡前期，慢波占比上升"
            SleepAudioProfile.DELTA_2_DEEP_SLEEP_LATE -> "进入深睡后期，整体节律更沉稳"
        }
        return BrainActivitySegment(
            index = index,
            startUtcMillis = startUtcMillis,
            endUtcMillis = endUtcMillis,
            averageBeta = averageBeta,
            peakBeta = peakBeta,
            validSampleCount = validSamples.size,
            text = "第${index + 1}段：$textProfile。β波相对功率平均 $averageBeta%，峰值 $peakBeta%，Attention $averageAttention，Meditation $averageMeditation。$soundscape"
        )
    }
}
