package com.jalromex.eegdream.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalromex.eegdream.audio.AudioController
import com.jalromex.eegdream.data.DreamRepository
import com.jalromex.eegdream.domain.BrainState
import com.jalromex.eegdream.domain.LongSessionRecorder
import com.jalromex.eegdream.domain.NightmareAssessment
import com.jalromex.eegdream.domain.NightmareEvent
import com.jalromex.eegdream.domain.PossibleDreamWindowDetector
import com.jalromex.eegdream.domain.SessionEngine
import com.jalromex.eegdream.domain.SessionPhase
import com.jalromex.eegdream.domain.SleepAssessment
import com.jalromex.eegdream.domain.SleepOnsetDetector
import com.jalromex.eegdream.domain.SuspectedNightmareDetector
import com.jalromex.eegdream.eeg.EegConnectionState
import com.jalromex.eegdream.eeg.UtcClock
import com.jalromex.eegdream.eeg.bluetooth.BluetoothTgamDataSource
import com.jalromex.eegdream.eeg.bluetooth.CollectionForegroundController
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 30 minutes, which is 30 × 60 × 1000 = 1,800,000 ms.
 */
private const val DEFAULT_SLEEP_AID_DURATION_MILLIS: Long = 30 * 60 * 1000L
private const val CONNECTION_RETRY_DELAY_MILLIS: Long = 600

class AppViewModel : ViewModel() {
    private lateinit var repository: DreamRepository
    private lateinit var clock: UtcClock
    private lateinit var state: StateFlow<AppUiState>
    private lateinit var sessionEngine: SessionEngine
    private lateinit var mutableState: MutableStateFlow<AppUiState>
    private lateinit var tgamDataSource: BluetoothTgamDataSource
    private lateinit var audioController: AudioController
    private lateinit var sleepDetector: SleepOnsetDetector
    private lateinit var possibleDreamDetector: PossibleDreamWindowDetector
    private lateinit var nightmareDetector: SuspectedNightmareDetector
    private lateinit var longSessionRecorder: LongSessionRecorder
    private lateinit var sessionNightmareEvents: MutableList<NightmareEvent>
    private lateinit var collectionForegroundController: CollectionForegroundController
    private var timerJob: Job? = null
    private var automaticSoundscapeTriggered = false

    /**
     * Makes two attempts in total and waits 600 ms only before the second one. It returns false
     * once both attempts fail.
     */
    private suspend fun refreshSelectedDeviceServicesWithRetry(): Boolean {
        repeat(2) { attempt ->
            if (attempt > 0) {
                delay(CONNECTION_RETRY_DELAY_MILLIS)
            }
            if (tgamDataSource.refreshSelectedDeviceServices()) {
                return true
            }
        }
        return false
    }

    private fun updateConnectionMessage(message: String?) {
        mutableState.update { it.copy(errorMessage = message) }
    }

    private fun friendlyConnectionMessage(
        failure: Throwable,
        hadPreviousDevice: Boolean,
    ): String? {
        // With no previous device, no message is produced, so the caller gets null.
        if (!hadPreviousDevice) return null
        val rawMessage = failure.message.orEmpty()
        // Raw failure text is matched by substring and the first matching branch wins, so the
        // order of these checks matters. Any unmatched text falls through to the generic retry
        // message.
        return when {
            rawMessage.contains("未发现可连接") ->
                "暂未发现设备，请确认设备已开机、靠近手机且未连接其他手机"
            rawMessage.contains("上次使用的设备") ->
                "未找到上次连接的设备，请打开设备列表重新选择"
            rawMessage.contains("所选设备已不在附近") ->
                "所选设备已离开，请重新扫描后选择"
            rawMessage.contains("未收到ADS1299") ->
                "设备已找到但没有脑电数据，请重新开启设备后重试"
            rawMessage.contains("没有识别到ADS1299") ->
                "设备固件与当前App不匹配，请更新采集设备固件"
            rawMessage.contains("权限") ->
                "需要附近设备权限才能连接脑电设备"
            rawMessage.contains("开启手机蓝牙") ->
                "请先开启手机蓝牙后重试"
            else ->
                "连接没有完成，请保持设备靠近手机后重试"
        }
    }

    fun startSession() {
        if (state.value.connection != EegConnectionState.CONNECTED) {
            showError("请先连接脑电设备")
            return
        }
        // A second call while a session is already running does nothing. The connection check
        // above runs first.
        if (state.value.sessionPhase == SessionPhase.RUNNING) return

        val now = clock.nowMillis()
        // All detectors and the automatic-soundscape flag are reset before the new session starts,
        // so no state carries over from an earlier session.
        sleepDetector.reset()
        possibleDreamDetector.reset()
        nightmareDetector.reset()
        automaticSoundscapeTriggered = false
        sessionNightmareEvents.clear()
        // The session id is built from the start time, for example now = 123456 gives
        // "ads1299-123456".
        val sessionId = "ads1299-$now"
        longSessionRecorder.start(sessionId, now)
        sessionEngine.start(sessionId = sessionId, utcStartTimeMillis = now, 57_600L)
        collectionForegroundController.setCollectionActive(true)
        enqueuePersistence("初始化脑波会话失败") {
            repository.beginSession(sessionId, now)
        }
        mutableState.update {
            it.copy(
                brainState = BrainState.AWAKE,
                sleepAssessment = SleepAssessment(),
                nightmareAssessment = NightmareAssessment(),
                recentSamples = emptyList(),
                sessionPhase = SessionPhase.RUNNING,
                elapsedSeconds = 0L,
                dreamWindows = emptyList(),
                nightmareEvents = emptyList(),
            )
        }

        // Cancelling any earlier timer keeps a single ticking loop per view model.
        timerJob?.cancel()
        timerJob = viewModelScope.launch {
            // If the engine did not enter RUNNING, no ticking loop is started.
            if (sessionEngine.snapshot.phase != SessionPhase.RUNNING) return@launch
            while (true) {
                delay(1_000)
                val result = sessionEngine.tick(clock.nowMillis())
                mutableState.update { it.copy(elapsedSeconds = result.snapshot.elapsedSeconds) }
                // 每 30 秒保存一次会话检查点
                if (result.snapshot.elapsedSeconds > 0 && result.snapshot.elapsedSeconds % 30 == 0L) {
                    buildSessionCheckpoint(clock.nowMillis())?.let { checkpoint ->
                        enqueuePersistence("保存会话检查点失败") {
                            repository.persistCheckpoint(checkpoint)
                        }
                    }
                }
                result.completedSummary?.let(::finishSession)
                // The loop ends once the engine leaves RUNNING, which can happen after
                // finishSession or from any other phase change.
                if (sessionEngine.snapshot.phase != SessionPhase.RUNNING) break
            }
        }
    }

    fun startSleepAidExperience() {
        // Re-entering the active experience only reselects it and skips the connection and busy
        // checks.
        if (state.value.activeExperience == HomeExperience.SLEEP_AID) {
            mutableState.update { it.copy(selectedExperience = HomeExperience.SLEEP_AID) }
            return
        }
        if (state.value.connection != EegConnectionState.CONNECTED) {
            showError("请先连接脑电设备")
            return
        }
        if (
            state.value.sessionPhase == SessionPhase.RUNNING ||
            audioController.state.value.isActive
        ) {
            showError("当前已有助眠模式或采集流程正在进行")
            return
        }
        // Nothing in the UI state changes unless audio actually starts.
        if (!startAudioInternal()) return
        mutableState.update {
            it.copy(
                selectedExperience = HomeExperience.SLEEP_AID,
                activeExperience = HomeExperience.SLEEP_AID,
                sleepAidEndsAtMillis = clock.nowMillis() + DEFAULT_SLEEP_AID_DURATION_MILLIS,
            )
        }
    }

    fun startBrainMusicExperience() {
        if (state.value.activeExperience == HomeExperience.BRAIN_MUSIC) {
            mutableState.update { it.copy(selectedExperience = HomeExperience.BRAIN_MUSIC) }
            return
        }
        if (state.value.connection != EegConnectionState.CONNECTED) {
            showError("请先连接脑电设备")
            return
        }
        if (
            state.value.sessionPhase == SessionPhase.RUNNING ||
            audioController.state.value.isActive
        ) {
            showError("当前已有助眠模式或采集流程正在进行")
            return
        }
        // The experience and cleared melody state are set before the session starts. startSession
        // repeats the connection and running checks.
        mutableState.update {
            it.copy(
                selectedExperience = HomeExperience.BRAIN_MUSIC,
                activeExperience = HomeExperience.BRAIN_MUSIC,
                brainMusicGeneratedMelody = null,
                dreamSoundscape = DreamSoundscapeUiState(),
            )
        }
        // 复用现有采集流程
        startSession()
    }

    fun finishBrainMusicCollection() {
        // This only stops the session when brain music is the active experience.
        if (state.value.activeExperience != HomeExperience.BRAIN_MUSIC) return
        stopSession()
    }

}
