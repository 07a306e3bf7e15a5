/*
 * Finishes saving a completed session: it stores any final waveform chunk, saves the summary
 * without its waveform, and for brain-music sessions reloads it with waveform page 0 into UI
 * state.
 */
package com.jalromex.eegdream.ui

import com.jalromex.eegdream.domain.LongSessionCompletion
import com.jalromex.eegdream.domain.SessionSummary

import kotlinx.coroutines.flow.update

internal suspend fun finishSessionTail(
    model: AppViewModel,
    completion: LongSessionCompletion,
    baseSummary: SessionSummary,
    isBrainMusic: Boolean,
) {
    // A chunk failure is only reported, so the summary is still saved.
    completion.finalChunk?.let { chunk ->
        runCatching { model.repository.saveWaveformChunk(chunk) }
            .onFailure { model.showError("保存最后一段脑电波形失败：${it.message ?: "未知错误"}") }
    }
    model.repository.saveSession(baseSummary.copy(eegWaveform = null))
    if (!isBrainMusic) return
    val saved = runCatching { model.repository.loadSession(baseSummary.id) }.getOrNull()
    val waveform = runCatching { model.repository.loadWaveformPage(baseSummary.id, 0) }.getOrNull()
    // A failed session load skips the update, while a failed page load leaves the waveform null.
    saved?.copy(eegWaveform = waveform)?.let { summary ->
        model.mutableState.update { state ->
            if (state.completedBrainMusicSession?.id == summary.id) {
                state.copy(completedBrainMusicSession = summary)
            } else {
                state
            }
        }
    }
}
