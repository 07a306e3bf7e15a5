/*
 * Checks a session summary against fixed thresholds in order: collection time, any valid samples,
 * valid count, valid ratio, then waveform length. The first check that fails returns a
 * non-generating result whose message states the shortfall. Only a summary that passes every check
 * can generate music.
 */
package com.jalromex.eegdream.domain

object BrainMusicQualityEvaluator {
    const val MIN_COLLECTION_SECONDS = 60L
    /**
     * This is compared directly with `validSampleCount`, which the messages treat as a number of
     * seconds.
     */
    const val MIN_VALID_SECONDS = 45
    const val MIN_VALID_RATIO = 0.75
    const val MIN_WAVEFORM_SECONDS = 45L

    fun evaluate(summary: SessionSummary): BrainMusicQuality {
        val totalSamples = summary.validSampleCount + summary.poorSignalSampleCount
        // An empty summary yields a ratio of 0.0 instead of dividing by zero; 90 valid and 10 poor
        // samples give 0.9.
        val validRatio = if (totalSamples == 0) 0.0 else summary.validSampleCount.toDouble() / totalSamples

        if (summary.durationSeconds < MIN_COLLECTION_SECONDS) {
            return insufficient(
                "采集时间不足，还需约${MIN_COLLECTION_SECONDS - summary.durationSeconds}秒",
                validRatio
            )
        }
        if (summary.validSampleCount == 0) {
            return insufficient("未记录到有效脑电，请佩戴设备后重新采集", validRatio)
        }
        if (summary.validSampleCount < MIN_VALID_SECONDS) {
            return insufficient(
                "有效佩戴时间不足，还需约${MIN_VALID_SECONDS - summary.validSampleCount}秒",
                validRatio
            )
        }
        if (validRatio < MIN_VALID_RATIO) {
            return insufficient(
                "脑电数据中断较多，有效率仅${(validRatio * 100).toInt()}%，请调整电极后重新采集",
                validRatio
            )
        }

        val waveform = summary.eegWaveform
        // Falls back to 50 Hz when there is no waveform, so 50 * 45 = 2250 samples are required.
        val requiredWaveformSamples = (waveform?.sampleRateHz ?: 50) * MIN_WAVEFORM_SECONDS
        if (waveform == null || waveform.sampleCount < requiredWaveformSamples) {
            val waveformSeconds = waveform?.let { it.durationMillis / 1000L } ?: 0L
            // At least one second is reported, even when the rounded-down duration already reaches
            // 45.
            val missingSeconds = (MIN_WAVEFORM_SECONDS - waveformSeconds).coerceAtLeast(1L)
            return insufficient("有效脑电波形不足，还需约${missingSeconds}秒", validRatio)
        }

        return BrainMusicQuality(true, "数据质量良好，可以生成1分钟脑波音乐", validRatio)
    }

    private fun insufficient(message: String, validRatio: Double): BrainMusicQuality =
        BrainMusicQuality(
            canGenerate = false,
            message = message,
            validRatio = validRatio
        )
}
