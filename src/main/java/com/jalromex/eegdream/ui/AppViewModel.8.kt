package com.jalromex.eegdream.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalromex.eegdream.audio.AudioController
import com.jalromex.eegdream.domain.AdaptiveAudioAction
import com.jalromex.eegdream.domain.AdaptiveAudioDecider
import com.jalromex.eegdream.domain.EegSample
import com.jalromex.eegdream.domain.LongSessionRecorder
import com.jalromex.eegdream.domain.NightmareEvent
import com.jalromex.eegdream.domain.SessionEngine
import com.jalromex.eegdream.domain.SessionPhase
import com.jalromex.eegdream.domain.SessionSummary
import com.jalromex.eegdream.domain.SessionSummaryAnalyzer
import com.jalromex.eegdream.domain.SleepAudioProfile
import com.jalromex.eegdream.domain.SleepJourneyController
import com.jalromex.eegdream.domain.SleepJourneyGuidance
import com.jalromex.eegdream.domain.SleepJourneyStage
import com.jalromex.eegdream.eeg.EegConnectionState
import com.jalromex.eegdream.eeg.UtcClock
import com.jalromex.eegdream.eeg.bluetooth.CollectionForegroundController
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * Held in milliseconds and turned into seconds where it is compared against the played count.
 */
private const val THIRTY_MINUTE_AUDIO_CYCLE_MILLIS = 30L * 60L * 1000L

class AppViewModel(
    private val sessionEngine: SessionEngine,
    private val audioController: AudioController,
    private val clock: UtcClock = UtcClock { System.currentTimeMillis() },
    private val collectionForegroundController: CollectionForegroundController = CollectionForegroundController {},
) : ViewModel() {
    private val mutableState = MutableStateFlow(AppUiState())
    val state: StateFlow<AppUiState> = mutableState.asStateFlow()
    private val audioDecider = AdaptiveAudioDecider()
    private val sleepJourneyController = SleepJourneyController()
    private val longSessionRecorder = LongSessionRecorder(sessionEngine.config())
    private val sessionNightmareEvents = mutableListOf<NightmareEvent>()
    private val audioWindowSamples = mutableListOf<EegSample>()
    private var timerJob: Job? = null
    private var dreamSoundscapeJob: Job? = null
    private var audioCycleJob: Job? = null
    private var volumeTransitionJob: Job? = null
    private var isShuttingDown = false
    private var automaticSoundscapeTriggered = false
    private var adaptiveAudioPlayedSeconds = 0L
    private var adaptiveAudioWindowSeconds = 0L
    private lateinit var lastSleepJourneyStage: SleepJourneyStage
    private lateinit var lastSleepJourneyProfile: SleepAudioProfile

    fun generateCompletedBrainMusic() {
        val summary = state.value.completedBrainMusicSession
        if (summary == null) {
            showError("请先完成一次脑电采集")
            return
        }
        generateDreamSoundscape(summary)
    }

    fun startAudio() {
        startAudioInternal()
    }

    private fun startAudioInternal(): Boolean {
        if (state.value.connection != EegConnectionState.CONNECTED) {
            showError("请先连接脑电设备")
            return false
        }
        // Returns false without an error when audio is already playing, leaving the running cycle
        // untouched.
        if (audioController.state.value.isActive) return false
        audioWindowSamples.clear()
        audioDecider.reset()
        sleepJourneyController.reset()
        lastSleepJourneyStage = SleepJourneyStage.CALIBRATING
        lastSleepJourneyProfile = SleepAudioProfile.ALPHA_10_READY_SLEEP
        adaptiveAudioPlayedSeconds = 0L
        adaptiveAudioWindowSeconds = 0L
        // The profile and the latest sample are applied before start so playback begins in the
        // alpha ready-sleep profile.
        audioController.setProfile(SleepAudioProfile.ALPHA_10_READY_SLEEP)
        state.value.latestSample?.let(audioController::updateBrainwave)
        if (!audioController.start()) {
            showError("手机扬声器启动失败")
            return false
        }
        // stopAudio keeps the last elapsed value on screen; the count shows zero again only when a
        // new cycle starts.
        mutableState.update {
            it.copy(
                adaptiveAudioElapsedSeconds = adaptiveAudioPlayedSeconds,
                sleepJourney = SleepJourneyGuidance(),
            )
        }
        startAdaptiveAudioJob()
        return true
    }

    fun stopAudio() {
        audioCycleJob?.cancel()
        audioCycleJob = null
        volumeTransitionJob?.cancel()
        volumeTransitionJob = null
        audioWindowSamples.clear()
        adaptiveAudioWindowSeconds = 0L
        sleepJourneyController.reset()
        lastSleepJourneyStage = SleepJourneyStage.CALIBRATING
        lastSleepJourneyProfile = SleepAudioProfile.ALPHA_10_READY_SLEEP
        audioController.stop()
    }

    /**
     * 结束助眠音频阶段并开始脑电采集。
     */
    fun finishSleepAudioAndStartCollection() {
        val current = state.value
        // Does nothing unless the sleep aid is the active experience.
        if (current.activeExperience != HomeExperience.SLEEP_AID) return
        // Audio is stopped and the soundscape cleared before the session starts, so collection
        // never runs with sleep audio still playing.
        stopAudio()
        mutableState.update {
            it.copy(dreamSoundscape = null)
        }
        startSession()
    }

    fun returnHome() {
        mutableState.update {
            it.copy(activeExperience = HomeExperience.MENU)
        }
    }

    fun finishExperienceCollection() {
        if (state.value.sessionPhase == SessionPhase.RUNNING) {
            stopSession()
        }
    }

    fun stopSession() {
        // Reads the engine's phase rather than the UI state, so a call with no running session
        // does nothing.
        if (sessionEngine.snapshot.phase != SessionPhase.RUNNING) return
        timerJob?.cancel()
        timerJob = null
        finishSession(sessionEngine.stop(clock.nowMillis()))
    }

    private fun finishSession(summary: SessionSummary) {
        collectionForegroundController.setCollectionActive(false)
        val completion = longSessionRecorder.finish(summary.endUtcMillis)
        val baseSummary = summary.copy(
            betaWavePoints = completion.artifacts.betaWavePoints,
            activitySegments = completion.artifacts.activitySegments,
            nightmareEvents = sessionNightmareEvents.toList(),
            waveformPreview = completion.artifacts.waveformPreview,
        )
        val completedExperience = state.value.activeExperience
        // Brain music stays on its screen and stores this summary. Other experiences return to
        // MENU and keep the earlier brain music summary.
        val isBrainMusic = completedExperience == HomeExperience.BRAIN_MUSIC
        mutableState.update {
            it.copy(
                nightmareEvents = baseSummary.nightmareEvents,
                sessionPhase = SessionPhase.IDLE,
                sessionElapsedSeconds = baseSummary.durationSeconds,
                betaWavePoints = baseSummary.betaWavePoints,
                activitySegments = baseSummary.activitySegments,
                activeExperience = if (isBrainMusic) HomeExperience.BRAIN_MUSIC else HomeExperience.MENU,
                dreamSoundscapeStatus = null,
                dreamSoundscape = null,
                completedBrainMusicSession = if (isBrainMusic) baseSummary else it.completedBrainMusicSession,
            )
        }
        enqueuePersistence("保存脑波会话失败") {
            persistCompletedSession(completion, baseSummary, isBrainMusic)
        }
        // Brain music sessions wait for an explicit request; an automatic soundscape may already exist.
        if (!isShuttingDown && !isBrainMusic && !automaticSoundscapeTriggered) {
            generateDreamSoundscape(baseSummary)
        }
    }

    /**
     * Generates the soundscape once per session, as soon as the recording so far contains a dream period.
     */
    private fun startAutomaticDreamSoundscape(detectedAtUtcMillis: Long) {
        // Runs at most once per session, and never while a soundscape job is still running.
        if (automaticSoundscapeTriggered || dreamSoundscapeJob?.isActive == true) return
        val baseSummary = sessionEngine.currentSummary(detectedAtUtcMillis).withSessionArtifacts()
        // The flag stays unset when there is no dream period yet, so a later detection can try
        // again.
        if (SessionSummaryAnalyzer.analyze(baseSummary).dreamPeriods.isEmpty()) return
        automaticSoundscapeTriggered = true
        generateDreamSoundscape(baseSummary)
    }

    private fun SessionSummary.withSessionArtifacts(): SessionSummary {
        val artifacts = longSessionRecorder.snapshot(endUtcMillis, true)
        return copy(
            betaWavePoints = artifacts.betaWavePoints,
            activitySegments = artifacts.activitySegments,
            nightmareEvents = sessionNightmareEvents.toList(),
            waveformPreview = artifacts.waveformPreview,
        )
    }

    fun toggleAudio() {
        if (!state.value.audio.isActive) return
        if (state.value.audio.isPaused) {
            audioController.resume()
        } else {
            audioController.pause()
        }
    }

    private fun startAdaptiveAudioJob() {
        audioCycleJob?.cancel()
        // Cancelling first keeps only one ticking loop, so seconds are never counted twice.
        audioCycleJob = viewModelScope.launch {
            if (!audioController.state.value.isActive) return@launch
            // The first second is counted only after a full second of playback, so an immediate
            // stop never records a played second.
            delay(1_000L)
            while (audioController.state.value.isActive) {
                if (!audioController.state.value.isPaused) {
                    adaptiveAudioPlayedSeconds += 1L
                    adaptiveAudioWindowSeconds += 1L
                    // The cycle is measured in played seconds, so 30 minutes ends after 1,800
                    // unpaused ticks; paused time never counts toward it.
                    if (adaptiveAudioPlayedSeconds >= THIRTY_MINUTE_AUDIO_CYCLE_MILLIS / 1000L) {
                        audioController.stop()
                        audioWindowSamples.clear()
                        adaptiveAudioWindowSeconds = 0L
                        // The loop ends itself here, so the handle is dropped without a cancel;
                        // startSession below may then run from inside this job.
                        audioCycleJob = null
                        mutableState.update {
                            it.copy(
                                adaptiveAudioElapsedSeconds = adaptiveAudioPlayedSeconds,
                                dreamSoundscape = null,
                            )
                        }
                        // The sleep aid continues with EEG collection once the audio cycle ends.
                        if (state.value.activeExperience == HomeExperience.SLEEP_AID) {
                            startSession()
                        }
                        return@launch
                    }
                    // Evaluation runs once every 30 unpaused seconds, on the samples gathered in
                    // that window.
                    if (adaptiveAudioWindowSeconds >= AUDIO_ADAPTATION_WINDOW_SECONDS) {
                        evaluateAdaptiveAudioWindow()
                    }
                    mutableState.update {
                        it.copy(adaptiveAudioElapsedSeconds = adaptiveAudioPlayedSeconds)
                    }
                }
                // Checked again so the loop exits without a last one-second wait when audio
                // stopped during this tick.
                if (!audioController.state.value.isActive) return@launch
                delay(1_000L)
            }
        }
    }

    private fun evaluateAdaptiveAudioWindow() {
        val journey = state.value.sleepJourney
        // Before the baseline is ready, or while in GENTLE_RECOVERY, each window is thrown away
        // unevaluated so no profile or volume change happens.
        if (!journey.baselineReady || journey.stage == SleepJourneyStage.GENTLE_RECOVERY) {
            audioWindowSamples.clear()
            adaptiveAudioWindowSeconds = 0L
            return
        }
        val currentState = audioController.state.value
        val decision = audioDecider.decide(audioWindowSamples, currentState.profile)
        when (decision.action) {
            AdaptiveAudioAction.LOWER_FREQUENCY,
            AdaptiveAudioAction.RAISE_FREQUENCY -> {
                if (decision.nextProfile != currentState.profile) {
                    audioController.setProfile(decision.nextProfile)
                }
            }
            AdaptiveAudioAction.REDUCE_VOLUME -> {
                // Each REDUCE_VOLUME lowers the level by 0.05 with a floor of 0.10, for example
                // 0.30 to 0.25, reached through the 10-second ramp.
                smoothlySetVolume((currentState.volume - 0.05f).coerceAtLeast(0.10f))
            }
            AdaptiveAudioAction.HOLD -> Unit
        }
        // The window restarts after every decision, including HOLD, so no sample is judged twice.
        audioWindowSamples.clear()
        adaptiveAudioWindowSeconds = 0L
    }

    fun setVolume(value: Float) {
        // Cancelling the ramp keeps its later steps from overwriting the level chosen here.
        volumeTransitionJob?.cancel()
        volumeTransitionJob = null
        audioController.setVolume(value)
    }

    private fun smoothlySetVolume(target: Float) {
        val current = audioController.state.value.volume
        val safeTarget = target.coerceIn(AUDIO_MIN_VOLUME, AUDIO_MAX_VOLUME)
        // Changes under 0.005 are skipped, and any ramp already running is left as it is.
        if (abs(current - safeTarget) < 0.005f) return
        volumeTransitionJob?.cancel()
        // Ramps the volume over 20 steps of 500 ms each.
        volumeTransitionJob = viewModelScope.launch {
            // The start level is read once, so step 20 lands exactly on the target. From 0.30 to
            // 0.25 each step lowers it by 0.0025 over 10 seconds.
            repeat(20) { step ->
                delay(500L)
                val progress = (step + 1).toFloat() / 20f
                audioController.setVolume(current + (safeTarget - current) * progress)
            }
        }
    }

    private companion object {
        const val AUDIO_ADAPTATION_WINDOW_SECONDS = 30L
        const val AUDIO_MIN_VOLUME = 0.10f
        const val AUDIO_MAX_VOLUME = 0.60f
    }
}
