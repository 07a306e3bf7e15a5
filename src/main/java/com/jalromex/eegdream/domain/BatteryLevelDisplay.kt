/*
 * Maps a battery percentage to one of five bars, or null when the percentage is unknown. Once a
 * previous level exists, it must be passed a boundary by more than 3 points before it changes.
 */
package com.jalromex.eegdream.domain

/**
 * 将 Android 的百分比映射为五格显示。带滞回避免从 20% 到 19% 的瞬时变化快速跳格。
 */
object BatteryLevelDisplay {
    const val LEVEL_COUNT = 5
    private const val PERCENT_PER_LEVEL = 20
    private const val HYSTERESIS_PERCENT = 3

    fun level(percent: Int?, previousLevel: Int?): Int? {
        val safePercent = percent?.coerceIn(0, 100) ?: return null
        val initialLevel = previousLevel ?: return directLevel(safePercent)
        var clamped = initialLevel.coerceIn(1, LEVEL_COUNT)
        // Example: at level 2, 16% drops to 1 because 16 < 17, while 18% stays at 2.
        while (clamped > 1 && safePercent < (clamped - 1) * PERCENT_PER_LEVEL - HYSTERESIS_PERCENT) {
            clamped -= 1
        }
        // Example: at level 2, 44% rises to 3 because 44 > 43, and it stops there because 63 is
        // not exceeded.
        while (clamped < LEVEL_COUNT && safePercent > clamped * PERCENT_PER_LEVEL + HYSTERESIS_PERCENT) {
            clamped += 1
        }
        return clamped
    }

    /**
     * Rounds up to the next multiple of 20, with 0 counted as 1: 20→1, 21→2, 100→5.
     */
    private fun directLevel(percent: Int): Int =
        ((percent.coerceAtLeast(1) + PERCENT_PER_LEVEL - 1) / PERCENT_PER_LEVEL)
            .coerceIn(1, LEVEL_COUNT)
}
