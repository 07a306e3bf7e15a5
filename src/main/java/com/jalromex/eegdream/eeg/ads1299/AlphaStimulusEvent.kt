package com.jalromex.eegdream.eeg.ads1299

/**
 * A clear alpha burst found in the raw signal, at which a closed-loop pulse is due.
 */
data class AlphaStimulusEvent(
    val timestampUtcMillis: Long,
    val alphaFrequencyHz: Double,
)
