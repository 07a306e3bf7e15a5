/*
 * Holds one flagged interval's UTC start and end, with its risk score and reason.
 */
package com.jalromex.eegdream.domain

data class NightmareEvent(
    val startUtcMillis: Long,
    val endUtcMillis: Long,
    val riskScore: Int,
    val reason: String,
)
