package com.jalromex.eegdream.ui

import androidx.lifecycle.ViewModel
import com.jalromex.eegdream.audio.AudioController
import com.jalromex.eegdream.data.DreamRepository
import com.jalromex.eegdream.domain.AdaptiveAudioDecider
import com.jalromex.eegdream.domain.EegSample
import com.jalromex.eegdream.domain.LongSessionRecorder
import com.jalromex.eegdream.domain.NightmareEvent
import com.jalromex.eegdream.domain.PossibleDreamWindowDetector
import com.jalromex.eegdream.domain.SessionEngine
import com.jalromex.eegdream.domain.SleepAudioProfile
import com.jalromex.eegdream.domain.SleepJourneyController
import com.jalromex.eegdream.domain.SleepJourneyStage
import com.jalromex.eegdream.domain.SleepOnsetDetector
import com.jalromex.eegdream.domain.SuspectedNightmareDetector
import com.jalromex.eegdream.eeg.EegDataSource
import com.jalromex.eegdream.eeg.UtcClock
import com.jalromex.eegdream.eeg.bluetooth.BluetoothTgamDataSource
import com.jalromex.eegdream.eeg.bluetooth.CollectionForegroundController
import com.jalromex.eegdream.soundscape.DreamSoundscapeGenerator
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AppViewModel(
    private val collectionForegroundController: CollectionForegroundController,
    private val audioController: AudioController,
    private val repository: DreamRepository,
    private val dreamSoundscapeGenerator: DreamSoundscapeGenerator,
    private val autoConnectOnStart: Boolean = false,
) : ViewModel() {
    /**
     * Constants ending in SECONDS hold seconds and those ending in MILLIS hold milliseconds, so
     * the two units must not be mixed.
     */
    private companion object {
        const val CHECKPOINT_SECONDS = 30L
        const val AUDIO_WINDOW_SECONDS = 30L
        /**
         * 30 * 60 = 1,800 seconds, which is thirty minutes.
         */
        const val MAX_AUDIO_PLAY_SECONDS = 30L * 60L
        const val AUDIO_VOLUME_REDUCTION = 0.05f
        const val RECOVERY_VOLUME_REDUCTION = 0.035f
        /**
         * Twenty steps spread evenly over 10,000 ms gives one step every 500 ms.
         */
        const val VOLUME_RAMP_MILLIS = 10_000L
        const val VOLUME_RAMP_STEPS = 20
        const val MIN_AUDIO_VOLUME = 0.10f
        const val PERSISTENCE_ATTEMPTS = 3
        const val PERSISTENCE_RETRY_BASE_MILLIS = 250L
        const val BLE_SCAN_ATTEMPTS = 2
        const val SCAN_RETRY_DELAY_MILLIS = 800L
        const val EEG_CHANNEL_VERIFICATION_MILLIS = 5_000L
        /**
         * 16 * 60 * 60 = 57,600 seconds, which is sixteen hours.
         */
        const val MAX_SESSION_SECONDS = 16L * 60L * 60L
        const val CONNECT_ATTEMPTS_PER_ENDPOINT = 2
        const val CONNECTION_RETRY_DELAY_MILLIS = 800L
        const val SERVICE_DISCOVERY_ATTEMPTS = 2
        const val SERVICE_DISCOVERY_RETRY_DELAY_MILLIS = 600L
        const val GATT_SETTLE_DELAY_MILLIS = 250L
    }

    /**
     * This data source is created here rather than passed in, so each view model owns its own
     * Bluetooth data source.
     */
    private val tgamDataSource = BluetoothTgamDataSource()
    private val clock = UtcClock()
    private val sessionEngine = SessionEngine(clock)
    /**
     * The state starts from the AppUiState defaults until the view model writes a new value.
     */
    private val mutableState = MutableStateFlow(AppUiState())
    /**
     * This is a read-only view of mutableState, so asStateFlow keeps callers from emitting into
     * it.
     */
    val state: StateFlow<AppUiState> = mutableState.asStateFlow()
    private var sampleCollectorJob: Job? = null
    private var connectionCollectorJob: Job? = null
    private var timerJob: Job? = null
    private var automaticSoundscapeTriggered = false
    private var dreamSoundscapeJob: Job? = null
    private var audioCycleJob: Job? = null
    private var connectionActionJob: Job? = null
    private var deviceScanJob: Job? = null
    private var volumeTransitionJob: Job? = null
    private var persistenceTailJob: Job? = null
    private var activeDataSource: EegDataSource? = null
    private val sleepDetector = SleepOnsetDetector()
    private val audioDecider = AdaptiveAudioDecider()
    private val sleepJourneyController = SleepJourneyController()
    private val possibleDreamDetector = PossibleDreamWindowDetector()
    private val nightmareDetector = SuspectedNightmareDetector()
    private val longSessionRecorder = LongSessionRecorder()
    private val sessionNightmareEvents = mutableListOf<NightmareEvent>()
    private val audioWindowSamples = mutableListOf<EegSample>()
    private var adaptiveAudioWindowSeconds = 0L
    private var adaptiveAudioPlayedSeconds = 0L
    private var lastSleepJourneyStage: SleepJourneyStage? = null
    private var lastSleepJourneyProfile: SleepAudioProfile? = null
    private var isShuttingDown = false

}
