package com.jalromex.eegdream.domain

/**
 * An interpretation of a finished session: a headline, a detail text and the dream-like periods.
 */
data class SessionAnalysis(
    val headline: String,
    val detail: String,
    /**
     * The stretches inside the session that read as dream-like. Empty when none detected.
     */
    val dreamPeriods: List<BrainActivitySegment> = emptyList(),
)
