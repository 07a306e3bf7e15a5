package com.jalromex.eegdream.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalromex.eegdream.data.DreamRepository
import com.jalromex.eegdream.domain.BrainMusicQualityEvaluator
import com.jalromex.eegdream.domain.SessionSummary
import com.jalromex.eegdream.soundscape.DreamSoundscapeGenerator
import com.jalromex.eegdream.soundscape.DreamSoundscapeResult
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Every public method reads the lateinit fields, so they must be assigned before any call, or
 * Kotlin throws UninitializedPropertyAccessException.
 */
class AppViewModel : ViewModel() {
    private lateinit var repository: DreamRepository
    private lateinit var dreamSoundscapeGenerator: DreamSoundscapeGenerator
    private lateinit var mutableState: MutableStateFlow<AppUiState>
    private lateinit var state: StateFlow<AppUiState>
    private var dreamSoundscapeJob: Job? = null

    /**
     * Switching section clears the selected session and its waveform, so details from the previous
     * view are not carried over.
     */
    fun selectSection(value: AppSection) = mutableState.update {
        it.copy(
            selectedSection = value,
            selectedSessionId = null,
            selectedSession = null,
            selectedSessionWaveform = null,
        )
    }


    fun generateSavedDreamSoundscape(summary: SessionSummary) {
        // A running generation blocks this call, so two runs never write progress into the same
        // state at once.
        if (state.value.dreamSoundscape.isGenerating) return
        viewModelScope.launch { runSavedDreamSoundscape(summary) }
    }

    fun generateDreamSoundscape(summary: SessionSummary) {
        if (state.value.dreamSoundscape.isGenerating) return
        // An existing saved result is shown right away and skips the quality check, so reopening a
        // session never regenerates it.
        dreamSoundscapeGenerator.findSaved(summary)?.let { saved ->
            showDreamSoundscape(saved, "本次脑波音乐已生成")
            return
        }
        val quality = BrainMusicQualityEvaluator.evaluate(summary)
        if (!quality.canGenerate) {
            showError(quality.message)
            return
        }

        // Any earlier job is cancelled first so that only the newest run updates the state.
        dreamSoundscapeJob?.cancel()
        mutableState.update {
            it.copy(
                dreamSoundscape = DreamSoundscapeUiState(
                    isGenerating = true,
                    progress = 0f,
                    progressMessage = "正在分析脑电起伏",
                ),
            )
        }
        dreamSoundscapeJob = viewModelScope.launch {
            val result = try {
                dreamSoundscapeGenerator.generate(summary) { progress ->
                    mutableState.update {
                        it.copy(
                            dreamSoundscape = it.dreamSoundscape.copy(
                                isGenerating = true,
                                progress = progress.fraction.coerceIn(0f, 1f),
                                progressMessage = progress.message,
                            ),
                        )
                    }
                }
            } catch (error: CancellationException) {
                // A cancelled generation leaves the state untouched.
                return@launch
            } catch (error: Throwable) {
                // A failure resets the soundscape state, which clears isGenerating so the guards
                // allow a retry.
                mutableState.update {
                    it.copy(
                        errorMessage = "脑波音乐生成失败：${error.message ?: "未知错误"}",
                        dreamSoundscape = DreamSoundscapeUiState(),
                    )
                }
                return@launch
            }
            showDreamSoundscape(result, "脑波音乐已保存")
        }
    }

    private fun showDreamSoundscape(result: DreamSoundscapeResult, message: String) {
        mutableState.update {
            it.copy(
                dreamSoundscape = DreamSoundscapeUiState(
                    progress = 1f,
                    progressMessage = message,
                    resultUri = result.uri.toString(),
                    fileName = result.displayName,
                    durationMillis = result.durationMillis,
                    title = result.title,
                    styleLabel = result.styleLabel,
                    signature = result.signature,
                ),
            )
        }
    }

    fun dismissDreamSoundscape() {
        // Dismissing is ignored during generation so the progress display is not wiped mid-run.
        if (state.value.dreamSoundscape.isGenerating) return
        mutableState.update { it.copy(dreamSoundscape = DreamSoundscapeUiState()) }
    }

    fun findSavedDreamSoundscape(summary: SessionSummary): DreamSoundscapeResult? =
        dreamSoundscapeGenerator.findSaved(summary)

    fun selectDate(value: LocalDate) = mutableState.update {
        it.copy(
            selectedDate = value,
            selectedSession = null,
            selectedSessionId = null,
            selectedSessionWaveform = null,
        )
    }

    fun selectSession(id: String?) {
        mutableState.update {
            it.copy(
                selectedSessionId = id,
                selectedSession = null,
                selectedSessionWaveform = null,
                sessionWaveformIndex = 0,
                sessionWaveformPageCount = 0,
                isWaveformProcessing = id != null,
            )
        }
        id?.let { sessionId ->
            viewModelScope.launch {
                runCatching {
                    val detail = repository.loadSession(sessionId)
                    val pageCount = repository.waveformPageCount(sessionId)
                    // With zero pages no page is requested and the waveform stays null.
                    val waveform = pageCount.takeIf { it > 0 }
                        ?.let { repository.loadWaveformPage(sessionId, 0) }
                    // Results for a session that is no longer selected are dropped.
                    mutableState.update { current ->
                        if (current.selectedSessionId == sessionId) {
                            current.copy(
                                selectedSession = detail,
                                selectedSessionWaveform = waveform,
                                sessionWaveformPageCount = pageCount,
                                isWaveformProcessing = false,
                            )
                        } else {
                            current
                        }
                    }
                }.onFailure { error ->
                    mutableState.update { it.copy(isWaveformProcessing = false) }
                    showError("读取脑电波形失败：${error.message ?: "未知错误"}")
                }
            }
        }
    }
}
