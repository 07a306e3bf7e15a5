/*
 * Holds a nightmare-risk result; the defaults mean not ready, no risk and no new event.
 */
package com.jalromex.eegdream.domain

data class NightmareAssessment(
    val isReady: Boolean = false,
    val isSuspected: Boolean = false,
    val riskScore: Int = 0,
    val reason: String = "正在建立睡眠基线",
    val newEvent: NightmareEvent? = null,
)
