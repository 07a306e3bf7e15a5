/*
 * Generates a dream soundscape for a saved session, loading waveform page 0 when the waveform is
 * absent; a failed load leaves it null.
 */
package com.jalromex.eegdream.ui

import com.jalromex.eegdream.domain.SessionSummary

internal suspend fun generateSavedDreamSoundscape(
    model: AppViewModel,
    summary: SessionSummary,
) {
    model.generateDreamSoundscape(
        summary.copy(
            eegWaveform = summary.eegWaveform
                ?: runCatching { model.repository.loadWaveformPage(summary.id, 0) }.getOrNull(),
        ),
    )
}
