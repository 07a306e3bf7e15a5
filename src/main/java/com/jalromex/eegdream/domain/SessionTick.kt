/*
 * Pairs a session snapshot with an optional completed summary, which defaults to null.
 */
package com.jalromex.eegdream.domain

data class SessionTick(
    val snapshot: SessionSnapshot,
    val completedSummary: SessionSummary? = null,
)
