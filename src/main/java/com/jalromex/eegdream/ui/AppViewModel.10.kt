package com.jalromex.eegdream.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalromex.eegdream.audio.AudioController
import com.jalromex.eegdream.data.DreamRepository
import com.jalromex.eegdream.domain.SessionEngine
import com.jalromex.eegdream.domain.SessionPhase
import com.jalromex.eegdream.eeg.EegDataSource
import com.jalromex.eegdream.eeg.UtcClock
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppViewModel(
    private val clock: UtcClock,
    private val audioController: AudioController,
    private val repository: DreamRepository,
) : ViewModel() {

    private val sessionEngine = SessionEngine(clock)

    private val mutableState = MutableStateFlow(AppUiState())
    val state: StateFlow<AppUiState> = mutableState
    private var isShuttingDown: Boolean = false
    private lateinit var activeDataSource: EegDataSource
    private var timerJob: Job? = null
    private var dreamSoundscapeJob: Job? = null
    private var audioCycleJob: Job? = null
    private var volumeTransitionJob: Job? = null
    private var connectionActionJob: Job? = null
    private var deviceScanJob: Job? = null
    private var persistenceTailJob: Job? = null

    fun selectWaveformPage(pageIndex: Int) {
        val sessionId = state.value.selectedSessionId ?: return
        val pageCount = state.value.selectedWaveformPageCount
        // coerceAtLeast(0) keeps the range valid when there are no pages: a pageCount of 0 gives
        // 0..0, not 0..-1, which coerceIn would reject. With 5 pages, index 9 becomes 4.
        val target = pageIndex.coerceIn(0, (pageCount - 1).coerceAtLeast(0))
        // Reloads only if the page is missing, so a selected index whose load failed or is still
        // running is requested again.
        if (target == state.value.selectedWaveformPageIndex && state.value.selectedWaveformPage != null) {
            return
        }
        // The old page is cleared before the request so it never shows under the new index.
        mutableState.update {
            it.copy(
                selectedWaveformPage = null,
                selectedWaveformPageIndex = target,
                isWaveformPageLoading = true,
            )
        }
        viewModelScope.launch {
            runCatching { repository.loadWaveformPage(sessionId, target) }
                .onSuccess { page ->
                    mutableState.update {
                        // A result for a page that is no longer selected is dropped.
                        if (it.selectedSessionId == sessionId && it.selectedWaveformPageIndex == target) {
                            it.copy(selectedWaveformPage = page, isWaveformPageLoading = false)
                        } else {
                            it
                        }
                    }
                }
                .onFailure { throwable ->
                    mutableState.update { it.copy(isWaveformPageLoading = false) }
                    // Pages are 0-based here, so index 0 is reported as page 1.
                    showError("读取第${target + 1}页脑电波形失败：${throwable.message ?: "未知错误"}")
                }
        }
    }

    fun clearError() {
        mutableState.update { it.copy(errorMessage = null) }
    }

    fun deleteSession(id: String) {
        launchRepositoryAction("删除会话失败") {
            repository.deleteSession(id)
        }
    }
    fun clearAll() {
        launchRepositoryAction("清除数据失败") {
            repository.clearAll()
        }
    }
    fun setNickname(value: String) {
        launchRepositoryAction("保存昵称失败") {
            repository.setNickname(value)
        }
    }
    /**
     * Failures are turned into errorMessage with the given prefix and never rethrown.
     */
    private fun launchRepositoryAction(
        prefix: String,
        action: suspend () -> Unit,
    ) {
        viewModelScope.launch {
            runCatching { action() }
                .onFailure { throwable ->
                    showError("$prefix：${throwable.message ?: "未知错误"}")
                }
        }
    }
    private fun showError(message: String) {
        mutableState.update { it.copy(errorMessage = message) }
    }
    suspend fun shutdownForExit() {
        isShuttingDown = true
        connectionActionJob?.cancel()
        deviceScanJob?.cancel()
        timerJob?.cancel()
        audioCycleJob?.cancel()
        volumeTransitionJob?.cancel()
        dreamSoundscapeJob?.cancel()
        if (sessionEngine.snapshot.phase == SessionPhase.RUNNING) {
            finishSession(sessionEngine.stop(clock.nowMillis()))
        }
        // Waits for any pending persistence work to complete before audio stops and the data
        // source disconnects.
        persistenceTailJob?.join()
        audioController.stop()
        // activeDataSource is lateinit, so if it was never assigned, this access throws and
        // runCatching absorbs it, as it does any disconnect failure.
        runCatching { activeDataSource.disconnect() }
    }

    override fun onCleared() {
        timerJob?.cancel()
        dreamSoundscapeJob?.cancel()
        audioCycleJob?.cancel()
        volumeTransitionJob?.cancel()
        connectionActionJob?.cancel()
        deviceScanJob?.cancel()
        // Unlike shutdownForExit, which joins persistenceTailJob, this cancels it.
        persistenceTailJob?.cancel()
        audioController.stop()
        super.onCleared()
    }

    private companion object
}
