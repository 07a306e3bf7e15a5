/*
 * Turns a session summary into a headline, detail text and dream periods, choosing segments whose
 * peak beta is a local maximum at or above the 75th percentile.
 */
package com.jalromex.eegdream.domain

object SessionSummaryAnalyzer {
    const val MIN_ANALYSIS_SECONDS = 5 * 60L
    private const val MAX_DREAM_PERIODS = 8

    fun analyze(summary: SessionSummary): SessionAnalysis {
        if (summary.durationSeconds < MIN_ANALYSIS_SECONDS) {
            return SessionAnalysis(
                headline = "采集时间太短",
                detail = "本次采集不足5分钟，暂时无法可靠比较各时段的脑活动。建议完整佩戴并持续采集至少5分钟。",
            )
        }
        // Segments without valid samples are dropped, so the neighbours compared below are the
        // nearest valid segments.
        val segments = summary.activitySegments.filter { it.validSampleCount > 0 }
        if (segments.isEmpty()) {
            return SessionAnalysis(
                headline = "有效脑波数据不足",
                detail = "本次采集时长足够，但没有可用于比较的有效脑波分段，请检查眼罩佩戴和电极接触。",
            )
        }
        val highBetaThreshold = percentile(segments.map { it.peakBeta }, 0.75)
        // A flat beta profile has no local peaks; fall back to the single highest segment below.
        val localPeaks = if (segments.map { it.peakBeta }.distinct().size == 1) {
            emptyList()
        } else {
            segments.filterIndexed { index, segment ->
                val previous = segments.getOrNull(index - 1)?.peakBeta ?: Int.MIN_VALUE
                val next = segments.getOrNull(index + 1)?.peakBeta ?: Int.MIN_VALUE
                // A strict rise on one side is required, so a segment equal to both neighbours is
                // not a peak.
                segment.peakBeta >= highBetaThreshold &&
                    segment.peakBeta >= previous &&
                    segment.peakBeta >= next &&
                    (segment.peakBeta > previous || segment.peakBeta > next || segments.size == 1)
            }
        }
        // Keeps the eight highest peaks, then reorders them by start time.
        val markedSegments = localPeaks.ifEmpty { listOf(segments.maxBy { it.peakBeta }) }.sortedByDescending { it.peakBeta }.take(MAX_DREAM_PERIODS).sortedBy { it.startUtcMillis }

        return SessionAnalysis(
            headline = "发现${markedSegments.size}个可能做梦时段",
            detail = "系统根据β波局部峰值标记可能做梦的时段，并用这些时段控制声景的能量、速度与起伏。结果仅为单通道脑电算法推测。",
            dreamPeriods = markedSegments,
        )
    }

    private fun percentile(values: List<Int>, fraction: Double): Int {
        val sorted = values.sorted()
        if (sorted.isEmpty()) return 0
        // The index is truncated: four values give 3 × 0.75 = 2.25, so index 2, the second
        // highest.
        val index = (sorted.lastIndex * fraction).toInt().coerceIn(sorted.indices)
        return sorted[index]
    }
}
