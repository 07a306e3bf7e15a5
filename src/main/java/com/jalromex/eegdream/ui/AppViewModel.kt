/*
 * Keeps the screen state of an EEG sleep app in one MutableStateFlow of AppUiState. Collectors on
 * the Bluetooth source, the audio controller and the repository feed it, and the public actions
 * the UI calls change it. A connection runs as one cancellable job: it checks Bluetooth access,
 * scans, picks a device and a data endpoint, and accepts the link only after EEG data is verified
 * within a timeout. A session starts the session engine and the long-session recorder together,
 * ticks once a second, writes checkpoints every 30 seconds and ends in finishSession, which may
 * start soundscape generation. Sleep-aid audio runs a one-second loop that adapts the profile or
 * volume after every 30 played seconds. Session writes go through enqueuePersistence, which chains
 * IO jobs in call order, and shutdownForExit waits on that chain.
 */
package com.jalromex.eegdream.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalromex.eegdream.audio.AudioController
import com.jalromex.eegdream.data.DreamRepository
import com.jalromex.eegdream.domain.AdaptiveAudioAction
import com.jalromex.eegdream.domain.AdaptiveAudioDecider
import com.jalromex.eegdream.domain.BrainMusicQualityEvaluator
import com.jalromex.eegdream.domain.BrainState
import com.jalromex.eegdream.domain.EegSample
import com.jalromex.eegdream.domain.EegWaveformChunk
import com.jalromex.eegdream.domain.LongSessionArtifacts
import com.jalromex.eegdream.domain.LongSessionRecorder
import com.jalromex.eegdream.domain.NightmareAssessment
import com.jalromex.eegdream.domain.NightmareEvent
import com.jalromex.eegdream.domain.PossibleDreamWindowDetector
import com.jalromex.eegdream.domain.SessionEngine
import com.jalromex.eegdream.domain.SessionPhase
import com.jalromex.eegdream.domain.SessionSummary
import com.jalromex.eegdream.domain.SessionSummaryAnalyzer
import com.jalromex.eegdream.domain.SleepAssessment
import com.jalromex.eegdream.domain.SleepAudioProfile
import com.jalromex.eegdream.domain.SleepJourneyController
import com.jalromex.eegdream.domain.SleepJourneyGuidance
import com.jalromex.eegdream.domain.SleepJourneyStage
import com.jalromex.eegdream.domain.SleepOnsetDetector
import com.jalromex.eegdream.domain.SuspectedNightmareDetector
import com.jalromex.eegdream.eeg.EegConnectionState
import com.jalromex.eegdream.eeg.EegDataSource
import com.jalromex.eegdream.eeg.UtcClock
import com.jalromex.eegdream.eeg.bluetooth.Ads1299BleProfile
import com.jalromex.eegdream.eeg.bluetooth.BluetoothAccessState
import com.jalromex.eegdream.eeg.bluetooth.BluetoothTgamDataSource
import com.jalromex.eegdream.eeg.bluetooth.CollectionForegroundController
import com.jalromex.eegdream.eeg.bluetooth.TgamDeviceInfo
import com.jalromex.eegdream.soundscape.DreamSoundscapeGenerator
import com.jalromex.eegdream.soundscape.DreamSoundscapeResult
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

// Holds the UI state and keeps it in sync with the Bluetooth data source,
// the audio controller and the repository.
class AppViewModel(
    private val tgamDataSource: BluetoothTgamDataSource,
    private val collectionForegroundController: CollectionForegroundController,
    internal val audioController: AudioController,
    internal val repository: DreamRepository,
    internal val clock: UtcClock,
    internal val sessionEngine: SessionEngine,
    private val dreamSoundscapeGenerator: DreamSoundscapeGenerator,
    private val autoConnectOnStart: Boolean,
) : ViewModel() {
    /**
     * Times are in seconds unless the name ends in MILLIS: MAX_AUDIO_PLAY_SECONDS is 1,800 s (30
     * min) and MAX_SESSION_SECONDS is 57,600 s (16 h). Volumes are fractions: the adaptive step
     * lowers the volume by 0.05, and ramps are clamped to 0.10..0.60. The scan, connect and
     * service-discovery counts are total tries, and the matching delay is waited only between
     * tries.
     */
    internal companion object {
        const val CHECKPOINT_SECONDS = 30L
        const val AUDIO_WINDOW_SECONDS = 30L
        const val MAX_AUDIO_PLAY_SECONDS = 30L * 60L
        const val AUDIO_VOLUME_REDUCTION = 0.05f
        const val RECOVERY_VOLUME_REDUCTION = 0.035f
        const val VOLUME_RAMP_MILLIS = 10_000L
        const val VOLUME_RAMP_STEPS = 20
        const val MIN_AUDIO_VOLUME = 0.10f
        const val AUDIO_MAX_VOLUME = 0.60f
        const val PERSISTENCE_ATTEMPTS = 3
        const val PERSISTENCE_RETRY_BASE_MILLIS = 250L
        const val BLE_SCAN_ATTEMPTS = 2
        const val SCAN_RETRY_DELAY_MILLIS = 800L
        /**
         * connectSelectedEndpointAndVerify waits this long for verified EEG data before it counts
         * a try as failed.
         */
        const val EEG_CHANNEL_VERIFICATION_MILLIS = 5_000L
        const val MAX_SESSION_SECONDS = 16L * 60L * 60L
        const val CONNECT_ATTEMPTS_PER_ENDPOINT = 2
        const val CONNECTION_RETRY_DELAY_MILLIS = 800L
        const val SERVICE_DISCOVERY_ATTEMPTS = 2
        const val SERVICE_DISCOVERY_RETRY_DELAY_MILLIS = 600L
        const val GATT_SETTLE_DELAY_MILLIS = 250L
        const val RECENT_SAMPLE_COUNT = 60
    }

    /**
     * Internal so that functions in this module that receive the view model can update the state;
     * everything else reads the read-only view below. Writes use update { copy(...) }, so
     * collectors that change different fields at the same time do not overwrite each other.
     */
    internal val mutableState = MutableStateFlow(AppUiState())
    val state: StateFlow<AppUiState> = mutableState.asStateFlow()
    /**
     * Each job field holds at most one running job of its kind; starting a new one either cancels
     * the old handle or returns early while that handle is still active.
     */
    private var sampleCollectorJob: Job? = null
    private var connectionCollectorJob: Job? = null
    private var timerJob: Job? = null
    /**
     * Set once per session when a dream period starts generation early. startSession clears it,
     * and finishSession checks it so the same session is not generated twice.
     */
    private var automaticSoundscapeTriggered = false
    private var dreamSoundscapeJob: Job? = null
    private var audioCycleJob: Job? = null
    private var connectionActionJob: Job? = null
    private var deviceScanJob: Job? = null
    private var volumeTransitionJob: Job? = null
    /**
     * The last job queued by enqueuePersistence. The next write joins it, and shutdownForExit
     * joins it to wait for the whole chain.
     */
    private var persistenceTailJob: Job? = null
    /**
     * Only the Bluetooth source is ever bound here. The init collectors compare against it by
     * identity and keep the previous UI value whenever another source is bound.
     */
    private var activeDataSource: EegDataSource = tgamDataSource
    internal val sleepDetector = SleepOnsetDetector()
    private val audioDecider = AdaptiveAudioDecider()
    internal val sleepJourneyController = SleepJourneyController()
    internal val possibleDreamDetector = PossibleDreamWindowDetector()
    internal val nightmareDetector = SuspectedNightmareDetector()
    internal val longSessionRecorder = LongSessionRecorder()
    /**
     * Cleared at session start. Every summary copies it with toList(), so a stored summary does
     * not change when more events are appended later.
     */
    internal val sessionNightmareEvents = mutableListOf<NightmareEvent>()
    /**
     * Samples for the current 30-second audio window. evaluateAdaptiveAudioWindow hands them to
     * the decider and then clears the list; audio start and stop also clear it.
     */
    internal val audioWindowSamples = mutableListOf<EegSample>()
    /**
     * Counted seconds since the last window evaluation, set back to 0 after each evaluation.
     */
    private var adaptiveAudioWindowSeconds = 0L
    /**
     * Unpaused playback seconds since the last startAudioInternal. stopAudio does not reset it;
     * only startAudioInternal does.
     */
    internal var adaptiveAudioPlayedSeconds = 0L
        private set

    /**
     * Reset to these starting values whenever audio starts or stops, matching the profile that
     * startAudioInternal sets on the controller.
     */
    internal var lastSleepJourneyStage: SleepJourneyStage = SleepJourneyStage.CALIBRATING
    internal var lastSleepJourneyProfile: SleepAudioProfile = SleepAudioProfile.ALPHA_10_READY_SLEEP
    /**
     * Set by shutdownForExit, so the session it finishes does not start soundscape generation
     * while the app is exiting.
     */
    private var isShuttingDown = false

    /**
     * Binds the connection and sample collectors first, then mirrors each source flow into the UI
     * state in its own coroutine. The optional auto-connect runs last, after all collectors are
     * launched.
     */
    init {
        bindDataSource(tgamDataSource)
        viewModelScope.launch {
            tgamDataSource.accessState.collect { accessState ->
                mutableState.update {
                    it.copy(bluetoothAccess = accessState)
                }
            }
        }
        viewModelScope.launch {
            tgamDataSource.scanState.collect { tgamScanState ->
                mutableState.update {
                    it.copy(
                        bleScanState = if (activeDataSource === tgamDataSource) {
                            tgamScanState
                        } else {
                            it.bleScanState
                        },
                    )
                }
            }
        }
        viewModelScope.launch {
            tgamDataSource.devices.collect { devices ->
                mutableState.update {
                    it.copy(
                        bleDevices = if (activeDataSource === tgamDataSource) devices else it.bleDevices,
                        tgamCandidateDevices = if (activeDataSource === tgamDataSource) {
                            // compatibleTgamDevices filters and orders the candidate list, while
                            // bleDevices keeps the raw list.
                            compatibleTgamDevices(devices)
                        } else {
                            it.tgamCandidateDevices
                        },
                    )
                }
            }
        }
        viewModelScope.launch {
            tgamDataSource.selectedDeviceId.collect { selectedDeviceId ->
                mutableState.update {
                    it.copy(
                        selectedDeviceId = if (activeDataSource === tgamDataSource) {
                            selectedDeviceId
                        } else {
                            it.selectedDeviceId
                        },
                    )
                }
            }
        }
        viewModelScope.launch {
            tgamDataSource.endpoints.collect { endpoints ->
                mutableState.update {
                    it.copy(
                        gattEndpoints = if (activeDataSource === tgamDataSource) {
                            endpoints
                        } else {
                            it.gattEndpoints
                        },
                    )
                }
            }
        }
        viewModelScope.launch {
            tgamDataSource.selectedEndpointId.collect { endpointId ->
                mutableState.update {
                    it.copy(
                        selectedEndpointId = if (activeDataSource === tgamDataSource) {
                            endpointId
                        } else {
                            it.selectedEndpointId
                        },
                    )
                }
            }
        }
        viewModelScope.launch {
            tgamDataSource.serviceDiscoveryState.collect { tgamServiceDiscoveryState ->
                mutableState.update {
                    it.copy(
                        serviceDiscoveryState = if (activeDataSource === tgamDataSource) {
                            tgamServiceDiscoveryState
                        } else {
                            it.serviceDiscoveryState
                        },
                    )
                }
            }
        }
        viewModelScope.launch {
            tgamDataSource.diagnostics.collect { diagnostics ->
                mutableState.update {
                    it.copy(
                        tgamDiagnostics = if (activeDataSource === tgamDataSource) {
                            diagnostics
                        } else {
                            it.tgamDiagnostics
                        },
                    )
                }
            }
        }
        viewModelScope.launch {
            tgamDataSource.wearState.collect { nextWearState ->
                mutableState.update {
                    it.copy(
                        isWorn = if (activeDataSource === tgamDataSource) {
                            nextWearState
                        } else {
                            it.isWorn
                        },
                    )
                }
            }
        }
        viewModelScope.launch {
            audioController.state.collect { nextAudioState ->
                mutableState.update {
                    // Speaker mode is re-read from the controller on each audio state emission, so
                    // the UI value changes only when the audio state emits.
                    it.copy(
                        audio = nextAudioState,
                        speakerModeActive = audioController.isSpeakerModeActive(),
                    )
                }
            }
        }
        viewModelScope.launch {
            // Forwards each stimulus event straight to the audio controller. This collector does
            // not check which source is active or whether audio is playing.
            tgamDataSource.alphaStimulusEvents.collect(audioController::triggerAlphaStimulus)
        }
        viewModelScope.launch {
            // Recovery runs to completion in the same coroutine before the session list is
            // subscribed. A recovery failure only shows an error, and the list is still loaded.
            runCatching { repository.recoverIncompleteSessions() }
                .onFailure { error ->
                    showError("恢复未完成会话失败：${error.message ?: "未知错误"}")
                }
            // catch ends the collection after reporting the error. isLoading is cleared only when
            // a session list actually arrives.
            repository.sessions
                .catch { error -> showError("读取会话历史失败：${error.message ?: "未知错误"}") }
                .collect { sessions ->
                    mutableState.update {
                        it.copy(sessions = sessions, isLoading = false)
                    }
                }
        }
        viewModelScope.launch {
            repository.nickname.collect { nickname ->
                mutableState.update { it.copy(nickname = nickname) }
            }
        }

        if (autoConnectOnStart) {
            // showFailure = false makes friendlyConnectionMessage return null, so a failed
            // start-up attempt shows no error.
            startConnection(showFailure = false)
        }
    }

    /**
     * With no session start time, the artifacts come from the last values in the UI state and
     * carry no waveform preview.
     */
    internal fun currentSessionArtifacts(nowUtcMillis: Long = clock.nowMillis()): LongSessionArtifacts {
        val sessionStartedUtcMillis = sessionEngine.snapshot.startUtcMillis ?: return LongSessionArtifacts(
            betaWavePoints = state.value.betaWavePoints,
            activitySegments = state.value.activitySegments,
            waveformPreview = null,
        )
        // max guards against a clock reading earlier than the start: a start of 10,000 and a now
        // of 9,500 give a snapshot at 10,000.
        return longSessionRecorder.snapshot(max(nowUtcMillis, sessionStartedUtcMillis))
    }

    internal fun persistWaveformChunk(chunk: EegWaveformChunk, checkpointUtcMillis: Long) {
        // The checkpoint is built now, on the caller's thread, so it reflects this moment rather
        // than the time the IO job later runs. It is null when no session is running, and then
        // only the chunk is saved.
        val checkpointSummary = buildSessionCheckpoint(checkpointUtcMillis)
        enqueuePersistence("保存脑电分块失败") {
            // Inside one queued job, the chunk is written before the checkpoint that follows it.
            repository.saveWaveformChunk(chunk)
            checkpointSummary?.let { repository.checkpointSession(it) }
        }
    }

    private fun buildSessionCheckpoint(nowUtcMillis: Long): SessionSummary? {
        // Checkpoints exist only for a running session.
        if (sessionEngine.snapshot.phase != SessionPhase.RUNNING) {
            return null
        }

        val summary = sessionEngine.currentSummary(nowUtcMillis)
        val artifacts = longSessionRecorder.snapshot(nowUtcMillis)
        // Checkpoints take the recorder's artifacts and a copy of the nightmare events, but never
        // a waveform preview; only finishSession and withSessionArtifacts attach one.
        return summary.copy(
            betaWavePoints = artifacts.betaWavePoints,
            activitySegments = artifacts.activitySegments,
            nightmareEvents = sessionNightmareEvents.toList(),
            eegWaveform = null,
        )
    }

    // Each write waits for the previous one so persistence stays in order.
    private fun enqueuePersistence(errorMessage: String, block: suspend () -> Unit): Job {
        // The predecessor is captured before launching, so each write joins only the job queued
        // just before it. A failed write cannot stall the chain, because runPersistenceWithRetries
        // absorbs the exception and the job still completes.
        val predecessor = persistenceTailJob
        // Runs on Dispatchers.IO and passes the predecessor job and the error text to
        // runPersistenceWithRetries.
        val job = viewModelScope.launch(Dispatchers.IO) {
            runPersistenceWithRetries(this@AppViewModel, predecessor, errorMessage, block)
        }
        // The field is set synchronously right after launch, so two calls made back to back chain
        // in call order.
        persistenceTailJob = job
        return job
    }

    private fun bindDataSource(dataSource: EegDataSource) {
        // The old collectors are cancelled before the new source becomes active and gets
        // collectors of its own.
        connectionCollectorJob?.cancel()
        sampleCollectorJob?.cancel()
        activeDataSource = dataSource
        connectionCollectorJob = viewModelScope.launch { dataSource.collectConnection(this@AppViewModel) }
        sampleCollectorJob = viewModelScope.launch { dataSource.collectSamples(this@AppViewModel) }
    }

    fun scanBleDevices() {
        // A scan already in flight is left running rather than duplicated.
        if (deviceScanJob?.isActive == true) return
        deviceScanJob = viewModelScope.launch {
            runCatching { tgamDataSource.scanDevices() }
                .onFailure { showError("BLE设备扫描失败") }
        }.also { job ->
            job.invokeOnCompletion {
                if (deviceScanJob === job) {
                    deviceScanJob = null
                }
            }
        }
    }

    fun openDevicePicker() {
        // The picker is not offered while a device is connected.
        if (state.value.connection == EegConnectionState.CONNECTED) return
        viewModelScope.launch {
            // The access state is refreshed on every call. Only READY opens the picker and scans;
            // every other state shows an error instead.
            when (tgamDataSource.refreshAccessState()) {
                BluetoothAccessState.READY -> {
                    mutableState.update {
                        it.copy(
                            showDevicePicker = true,
                        )
                    }
                    scanBleDevices()
                }

                BluetoothAccessState.PERMISSION_REQUIRED ->
                    showError("需要附近设备权限才能扫描脑电设备")

                BluetoothAccessState.DISABLED ->
                    showError("请先开启手机蓝牙")

                BluetoothAccessState.UNSUPPORTED ->
                    showError("这台手机不支持BLE蓝牙")
            }
        }
    }

    fun dismissDevicePicker() {
        mutableState.update {
            it.copy(
                showDevicePicker = false,
            )
        }
    }

    fun refreshDevicePicker() {
        // Cancelling the scan and nulling its handle lets scanBleDevices pass its single-scan
        // guard and start afresh.
        deviceScanJob?.cancel()
        deviceScanJob = null
        scanBleDevices()
    }

    fun selectTgamDevice(runtimeId: String) {
        viewModelScope.launch {
            // The data source does the selection; the result reaches the UI through the
            // selectedDeviceId mirror in init.
            tgamDataSource.selectDevice(runtimeId)
        }
    }

    // EEG devices only, those seen in this scan first, then the stronger signal.
    private fun compatibleTgamDevices(devices: List<TgamDeviceInfo>): List<TgamDeviceInfo> =
        devices
            .filter { Ads1299BleProfile.devicePriority(it.displayName) > 0 }
            .sortedWith(RssiComparator(DiscoveredNowComparator(Comparator { _, _ -> 0 })))

    fun connectToDevice(runtimeId: String) {
        // Both the busy flag and the job handle are checked, so a manual connect cannot overlap an
        // automatic attempt or a running disconnect.
        if (state.value.isConnectionBusy || connectionActionJob?.isActive == true) return
        connectionActionJob = viewModelScope.launch {
            mutableState.update {
                it.copy(
                    isConnectionBusy = true,
                    connectionMessage = "正在连接所选设备…",
                )
            }
            // runCatching also catches cancellation, so the busy flag below is still cleared when
            // this job is cancelled; only the message is skipped.
            runCatching { connectSpecificDevice(runtimeId) }
                .onFailure { failure ->
                    if (failure !is CancellationException) {
                        friendlyConnectionMessage(failure, showFailure = true)?.let(::showError)
                    }
                }
            mutableState.update { it.copy(isConnectionBusy = false) }
        }
    }

    fun selectTgamEndpoint(runtimeId: String) {
        viewModelScope.launch {
            // selectEndpoint returns false for an endpoint it refuses, and here that only produces
            // an error.
            if (!tgamDataSource.selectEndpoint(runtimeId)) {
                showError("GATT通知特征无效")
            }
        }
    }

    fun refreshTgamServices() {
        viewModelScope.launch {
            runCatching { tgamDataSource.refreshSelectedDeviceServices() }
                .onFailure { showError("查询设备服务UUID失败") }
        }
    }

    /** Disconnects the active source when connected, otherwise starts a connection attempt. */
    fun connectOrDisconnect() {
        // Busy means a connect attempt is running; the call is ignored rather than cancelling that
        // attempt.
        if (state.value.isConnectionBusy) return
        if (state.value.connection == EegConnectionState.CONNECTED) {
            if (connectionActionJob?.isActive == true) return
            connectionActionJob = viewModelScope.launch {
                // The session and audio are stopped before the link is dropped, so finishSession
                // builds and queues the final summary first. This path does not set
                // isConnectionBusy.
                if (state.value.sessionPhase == SessionPhase.RUNNING) stopSession()
                if (state.value.audio.isActive) stopAudio()
                activeDataSource.disconnect()
                mutableState.update { it.copy(connectionMessage = "设备已断开") }
            }
        } else {
            startConnection(showFailure = true)
        }
    }

    fun onBluetoothPermissionsChanged() {
        viewModelScope.launch {
            when (tgamDataSource.refreshAccessState()) {
                // openDevicePicker refreshes the access state again and returns early if a device
                // is connected.
                BluetoothAccessState.READY -> openDevicePicker()
                BluetoothAccessState.PERMISSION_REQUIRED ->
                    showError("需要附近设备权限才能连接脑电设备")
                BluetoothAccessState.DISABLED -> showError("请先开启手机蓝牙")
                BluetoothAccessState.UNSUPPORTED -> showError("这台手机不支持BLE蓝牙")
            }
        }
    }

    private fun startConnection(showFailure: Boolean) {
        // Only one connection action runs at a time; a second request is dropped.
        if (connectionActionJob?.isActive == true) return
        connectionActionJob = viewModelScope.launch {
            // The first message depends on the remembered endpoint alone, while
            // connectTgamAutomatically takes its remembered path only when a device id is also
            // selected.
            mutableState.update {
                it.copy(
                    isConnectionBusy = true,
                    connectionMessage = if (tgamDataSource.selectedEndpointId.value != null) {
                        "正在连接上次使用的设备…"
                    } else {
                        "正在查找附近的脑电设备…"
                    },
                )
            }
            // Cancellation is swallowed here as well, so isConnectionBusy is reset even when
            // shutdownForExit cancels the attempt.
            runCatching { connectTgamAutomatically() }
                .onFailure { failure ->
                    if (failure !is CancellationException) {
                        friendlyConnectionMessage(failure, showFailure)?.let(::showError)
                    }
                }
            mutableState.update { it.copy(isConnectionBusy = false) }
        }
    }

    // Tries the remembered device first; otherwise scans and probes recognized devices
    // and their data endpoints until valid EEG frames arrive.
    private suspend fun connectTgamAutomatically() {
        // Failures are raised with error(), an IllegalStateException. friendlyConnectionMessage
        // later matches its text by substring, so these wordings are tied to that function.
        when (tgamDataSource.refreshAccessState()) {
            BluetoothAccessState.PERMISSION_REQUIRED -> error("请先授权附近蓝牙设备权限")
            BluetoothAccessState.DISABLED -> error("请先开启手机蓝牙")
            BluetoothAccessState.UNSUPPORTED -> error("本机不支持BLE蓝牙")
            BluetoothAccessState.READY -> Unit
        }

        if (tgamDataSource.selectedDeviceId.value != null && tgamDataSource.selectedEndpointId.value != null) {
            // The remembered path never falls back to other devices: it either connects to this id
            // or ends with an error.
            val remembered = requireNotNull(tgamDataSource.selectedDeviceId.value)
            updateConnectionMessage("正在连接上次使用的设备…")
            // A direct reconnect to the stored endpoint is tried before any scan.
            if (connectSelectedEndpointAndVerify()) return
            tgamDataSource.disconnect()
            // At most two scans, with 800 ms waited only between them. The remembered device must
            // appear in the current scan (discoveredNow), and any failure from
            // connectSpecificDevice propagates to the caller.
            repeat(BLE_SCAN_ATTEMPTS) { attempt ->
                updateConnectionMessage("正在寻找上次使用的设备（${attempt + 1}/$BLE_SCAN_ATTEMPTS）…")
                tgamDataSource.scanDevices()
                if (tgamDataSource.devices.value.any { it.runtimeId == remembered && it.discoveredNow }) {
                    connectSpecificDevice(remembered)
                    return
                }
                if (attempt < BLE_SCAN_ATTEMPTS - 1) delay(SCAN_RETRY_DELAY_MILLIS)
            }
            error("上次使用的设备当前不在附近")
        }

        // A scan runs only when the current list has no freshly discovered compatible device, and
        // it stops early once one appears. After two empty scans, the code goes on with whatever
        // devices are listed.
        if (tgamDataSource.devices.value.none { it.discoveredNow && Ads1299BleProfile.devicePriority(it.displayName) > 0 }) {
            for (attempt in 0 until BLE_SCAN_ATTEMPTS) {
                updateConnectionMessage("正在查找附近的脑电设备（${attempt + 1}/$BLE_SCAN_ATTEMPTS）…")
                tgamDataSource.scanDevices()
                if (tgamDataSource.devices.value.any { it.discoveredNow && Ads1299BleProfile.devicePriority(it.displayName) > 0 }) break
                if (attempt < BLE_SCAN_ATTEMPTS - 1) delay(SCAN_RETRY_DELAY_MILLIS)
            }
        }

        val rememberedDeviceId = tgamDataSource.selectedDeviceId.value
        // Candidates are the compatible devices; if any were seen in this scan, the others are
        // dropped, otherwise all known ones are kept. Order: the remembered id first, then seen
        // now, then profile priority, then RSSI, with a missing RSSI last. Example: A seen now at
        // -80 and B seen now at -60, neither remembered and with equal priority, give B then A.
        val deviceCandidates = tgamDataSource.devices.value
            .filter { Ads1299BleProfile.devicePriority(it.displayName) > 0 }
            .let { devices -> devices.filter { it.discoveredNow }.ifEmpty { devices } }
            .sortedWith(
                compareByDescending<TgamDeviceInfo> { it.runtimeId == rememberedDeviceId }
                    .thenByDescending { it.discoveredNow }
                    .thenByDescending { Ads1299BleProfile.devicePriority(it.displayName) }
                    .thenByDescending { it.rssi ?: Int.MIN_VALUE },
            )
        if (deviceCandidates.isEmpty()) error("未发现可连接的BLE脑电设备")

        // Records whether any bytes arrived during verification; this decides between the two
        // final error texts.
        var sawBleTraffic = false
        for (device in deviceCandidates) {
            updateConnectionMessage("已发现设备，正在识别脑电数据通道…")
            // The settle delay below is waited only when this loop changed the selected device or
            // rediscovered services.
            var touchedGattForServices = false
            if (tgamDataSource.selectedDeviceId.value != device.runtimeId) {
                tgamDataSource.selectDevice(device.runtimeId)
                touchedGattForServices = true
            }
            if (tgamDataSource.endpoints.value.isEmpty() || tgamDataSource.selectedEndpointId.value == null) {
                // A device whose services cannot be read after two tries is skipped; the search
                // goes on.
                if (!refreshSelectedDeviceServicesWithRetry()) continue
                touchedGattForServices = true
            }
            if (touchedGattForServices) {
                delay(GATT_SETTLE_DELAY_MILLIS)
            }

            val selectedEndpointId = tgamDataSource.selectedEndpointId.value
            // Endpoints keep the profile's order, filtered to data endpoints; the stable sort then
            // moves only the selected endpoint to the front.
            val candidateEndpoints = Ads1299BleProfile.sortEndpoints(tgamDataSource.endpoints.value)
                .filter { Ads1299BleProfile.isDataEndpoint(it) }
                .sortedByDescending { it.runtimeId == selectedEndpointId }

            for (endpoint in candidateEndpoints) {
                // Each endpoint gets two tries. return@repeat ends only the current try when the
                // endpoint cannot be selected, and the retry delay is waited only after a
                // selection succeeds.
                repeat(CONNECT_ATTEMPTS_PER_ENDPOINT) { attemptIndex ->
                    if (!tgamDataSource.selectEndpoint(endpoint.runtimeId)) return@repeat
                    if (attemptIndex > 0) delay(CONNECTION_RETRY_DELAY_MILLIS)
                    updateConnectionMessage("正在建立连接并验证脑电数据…")
                    val success = connectSelectedEndpointAndVerify()
                    // Traffic is read before the disconnect below, so bytes from the failed try
                    // still count.
                    sawBleTraffic = sawBleTraffic || tgamDataSource.diagnostics.value.bytesReceived > 0L
                    // Because repeat is inline, this return leaves connectTgamAutomatically and
                    // ends the whole search on the first verified endpoint; a failed try
                    // disconnects before the next one.
                    if (success) return
                    tgamDataSource.disconnect()
                }
            }
        }

        // Reached only when every device and endpoint has failed; friendlyConnectionMessage maps
        // the two texts to different hints.
        error(
            if (sawBleTraffic) {
                "已收到蓝牙数据，但没有识别到ADS1299-EEG数据帧，请检查设备固件版本"
            } else {
                "未收到ADS1299-EEG脑电数据，请确认新采集设备已开机且未被其他手机占用"
            },
        )
    }

    private suspend fun connectSpecificDevice(runtimeId: String) {
        // Same access rules as the automatic path. friendlyConnectionMessage maps the permission
        // and Bluetooth-off texts to specific hints; the unsupported text gets the generic one.
        when (tgamDataSource.refreshAccessState()) {
            BluetoothAccessState.READY -> Unit
            BluetoothAccessState.PERMISSION_REQUIRED -> throw IllegalStateException("请先授权附近蓝牙设备权限")
            BluetoothAccessState.DISABLED -> throw IllegalStateException("请先开启手机蓝牙")
            BluetoothAccessState.UNSUPPORTED -> throw IllegalStateException("本机不支持BLE蓝牙")
        }

        // Only an entry seen in the current scan that matches the EEG profile is accepted, so a
        // stale list entry is rejected before any GATT work.
        val selected = tgamDataSource.devices.value.firstOrNull { device ->
            device.runtimeId == runtimeId && device.discoveredNow && Ads1299BleProfile.devicePriority(device.displayName) > 0
        } ?: throw IllegalStateException("所选设备已不在附近，请刷新后重试")

        // Any running scan is cancelled before connecting.
        deviceScanJob?.cancel()
        deviceScanJob = null
        updateConnectionMessage("正在连接 ${selected.displayName}…")
        if (tgamDataSource.selectedDeviceId.value != runtimeId) {
            tgamDataSource.selectDevice(runtimeId)
        }

        // Services are rediscovered only when the endpoint list is empty or no endpoint is
        // selected, and only then is the settle delay waited.
        if (tgamDataSource.endpoints.value.isEmpty() || tgamDataSource.selectedEndpointId.value == null) {
            val servicesReady = refreshSelectedDeviceServicesWithRetry()
            if (!servicesReady) throw IllegalStateException("无法读取所选设备的脑电数据通道")
            delay(GATT_SETTLE_DELAY_MILLIS)
        }

        // The currently selected endpoint is tried first.
        val preferredEndpointId = tgamDataSource.selectedEndpointId.value
        val triedEndpoints = Ads1299BleProfile
            .sortEndpoints(tgamDataSource.endpoints.value)
            .filter { endpoint -> Ads1299BleProfile.isDataEndpoint(endpoint) }
            .sortedByDescending { endpoint -> endpoint.runtimeId == preferredEndpointId }
        if (triedEndpoints.isEmpty()) throw IllegalStateException("所选设备没有兼容的脑电数据通道")

        // Set only after a failed verification; it chooses between the protocol-mismatch error and
        // the no-data error.
        var sawBluetoothData = false
        // Each data endpoint gets up to two connect-and-verify attempts.
        for (endpoint in triedEndpoints) {
            repeat(CONNECT_ATTEMPTS_PER_ENDPOINT) { attempt ->
                if (tgamDataSource.selectEndpoint(endpoint.runtimeId)) {
                    // The retry delay applies only to the second try of an endpoint that could be
                    // selected.
                    if (attempt > 0) delay(CONNECTION_RETRY_DELAY_MILLIS)
                    updateConnectionMessage("正在验证 ${selected.displayName} 的脑电数据…")
                    // This return leaves connectSpecificDevice on the first verified endpoint.
                    if (connectSelectedEndpointAndVerify()) return
                    sawBluetoothData = sawBluetoothData || tgamDataSource.diagnostics.value.bytesReceived > 0L
                    tgamDataSource.disconnect()
                }
            }
        }

        if (sawBluetoothData) {
            throw IllegalStateException("所选设备有蓝牙数据，但固件协议与当前App不匹配")
        }
        throw IllegalStateException("所选设备没有输出有效脑电数据，请确认设备未被其他手机占用")
    }

    private suspend fun connectSelectedEndpointAndVerify(): Boolean {
        // connect() is awaited first, so the timeout covers only verification. The result is true
        // only when verifyEndpointData finishes within 5,000 ms with a non-null value; a timeout
        // gives null and so false.
        tgamDataSource.connect()
        val verified = withTimeoutOrNull(EEG_CHANNEL_VERIFICATION_MILLIS) {
            tgamDataSource.verifyEndpointData()
        }
        return verified != null
    }

    private suspend fun refreshSelectedDeviceServicesWithRetry(): Boolean {
        // Two tries, with 600 ms waited only before the second; returns true on the first success.
        repeat(SERVICE_DISCOVERY_ATTEMPTS) { attempt ->
            if (attempt > 0) {
                delay(SERVICE_DISCOVERY_RETRY_DELAY_MILLIS)
            }
            if (tgamDataSource.refreshSelectedDeviceServices()) {
                return true
            }
        }
        return false
    }

    private fun updateConnectionMessage(message: String?) {
        mutableState.update { it.copy(connectionMessage = message) }
    }

    private fun friendlyConnectionMessage(
        failure: Throwable,
        showFailure: Boolean,
    ): String? {
        // An automatic attempt (showFailure = false) produces no message, so the caller gets null.
        if (!showFailure) return null
        // A null message becomes empty and falls to the generic text. Branches are checked top to
        // bottom and the first substring match wins; for example, the remembered-device error from
        // connectTgamAutomatically matches the second branch. The unreadable-channel,
        // no-compatible-channel, protocol-mismatch, no-data and unsupported-phone texts from
        // connectSpecificDevice match no branch and get the generic text.
        val rawMessage = failure.message.orEmpty()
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
        // Ignored with an error when not connected, and silently when a session is already
        // running.
        if (state.value.connection != EegConnectionState.CONNECTED) {
            showError("请先连接脑电设备")
            return
        }
        if (state.value.sessionPhase == SessionPhase.RUNNING) return

        val now = clock.nowMillis()
        // The detectors, the soundscape flag and the event list are reset before the engine
        // starts, so no state carries over from the previous session.
        sleepDetector.reset()
        possibleDreamDetector.reset()
        nightmareDetector.reset()
        automaticSoundscapeTriggered = false
        sessionNightmareEvents.clear()
        // The id is a fixed prefix plus the start time in UTC millis. The recorder and the engine
        // get the same id and time, so their snapshots line up.
        val sessionId = "ads1299-$now"
        longSessionRecorder.start(sessionId, now)
        sessionEngine.start(sessionId = sessionId, nowUtcMillis = now, MAX_SESSION_SECONDS)
        // Collection is marked active here and marked inactive again in finishSession.
        collectionForegroundController.setCollectionActive(true)
        // beginSession is queued before any checkpoint or chunk of this session, so the chain
        // writes it first.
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

        timerJob?.cancel()
        // The timer is restarted for each session and ends on its own when the engine leaves
        // RUNNING.
        timerJob = viewModelScope.launch {
            if (sessionEngine.snapshot.phase != SessionPhase.RUNNING) return@launch
            while (true) {
                delay(1_000)
                // Elapsed time comes from the engine's snapshot, not from counting loop turns, so
                // a late delay does not make it drift.
                val result = sessionEngine.tick(clock.nowMillis())
                mutableState.update { it.copy(elapsedSeconds = result.snapshot.elapsedSeconds) }
                // 每 30 秒保存一次会话检查点
                if (result.snapshot.elapsedSeconds > 0 && result.snapshot.elapsedSeconds % CHECKPOINT_SECONDS == 0L) {
                    buildSessionCheckpoint(clock.nowMillis())?.let { checkpoint ->
                        enqueuePersistence("保存会话检查点失败") {
                            checkpointSession(this@AppViewModel, checkpoint)
                        }
                    }
                }
                // When tick reports a completed summary, the session is finished here and the
                // phase check below ends the timer.
                result.completedSummary?.let(::finishSession)
                if (sessionEngine.snapshot.phase != SessionPhase.RUNNING) break
            }
        }
    }

    fun startSleepAidExperience() {
        // Calling this again while the sleep aid is active only switches the shown screen back to
        // it.
        if (state.value.activeExperience == HomeExperience.SLEEP_AID) {
            mutableState.update { it.copy(homeExperience = HomeExperience.SLEEP_AID) }
            return
        }
        if (state.value.connection != EegConnectionState.CONNECTED) {
            showError("请先连接脑电设备")
            return
        }
        // The sleep aid needs both no running session and no active audio.
        if (
            state.value.sessionPhase == SessionPhase.RUNNING ||
            audioController.state.value.isActive
        ) {
            showError("当前已有助眠模式或采集流程正在进行")
            return
        }
        // The state changes only after audio has actually started; startAudioInternal has already
        // shown any error.
        if (!startAudioInternal()) return
        // The end time is wall-clock now plus 1,800,000 ms. The audio loop does not count paused
        // time, so playback can run past this timestamp.
        mutableState.update {
            it.copy(
                homeExperience = HomeExperience.SLEEP_AID,
                activeExperience = HomeExperience.SLEEP_AID,
                sleepAudioEndUtcMillis = clock.nowMillis() + MAX_AUDIO_PLAY_SECONDS * 1_000L,
            )
        }
    }

    fun startBrainMusicExperience() {
        if (state.value.activeExperience == HomeExperience.BRAIN_MUSIC) {
            mutableState.update { it.copy(homeExperience = HomeExperience.BRAIN_MUSIC) }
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
        // The experience is set before startSession, so finishSession, which reads
        // activeExperience, keeps this session as the brain-music result.
        mutableState.update {
            it.copy(
                homeExperience = HomeExperience.BRAIN_MUSIC,
                activeExperience = HomeExperience.BRAIN_MUSIC,
                dreamSoundscape = DreamSoundscapeUiState(),
            )
        }
        // 复用现有采集流程
        startSession()
    }

    fun finishBrainMusicCollection() {
        // Outside brain music the call is ignored.
        if (state.value.activeExperience != HomeExperience.BRAIN_MUSIC) return
        stopSession()
    }

    fun generateCompletedBrainMusic() {
        // Uses the summary that finishSession stored for a brain-music session.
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
        // Already-active audio returns false without an error.
        if (audioController.state.value.isActive) return false
        // All adaptive state is reset before starting, so the first window is judged from the base
        // profile with fresh counters.
        audioWindowSamples.clear()
        audioDecider.reset()
        sleepJourneyController.reset()
        lastSleepJourneyStage = SleepJourneyStage.CALIBRATING
        lastSleepJourneyProfile = SleepAudioProfile.ALPHA_10_READY_SLEEP
        adaptiveAudioPlayedSeconds = 0L
        adaptiveAudioWindowSeconds = 0L
        audioController.setProfile(SleepAudioProfile.ALPHA_10_READY_SLEEP)
        // The latest sample, if there is one, is passed to the controller before playback starts.
        state.value.latestSample?.let(audioController::updateBrainwave)
        if (!audioController.start()) {
            showError("手机扬声器启动失败")
            return false
        }
        mutableState.update {
            it.copy(
                adaptiveAudioElapsedSeconds = adaptiveAudioPlayedSeconds,
                sleepJourney = SleepJourneyGuidance(),
            )
        }
        // The adaptive loop starts only after start() has succeeded, and the loop itself exits
        // when audio is not active.
        startAdaptiveAudioJob()
        return true
    }

    fun stopAudio() {
        // The jobs are cancelled before the controller stops, so neither the loop nor a volume
        // ramp acts on stopped audio. The decider is not reset here; startAudioInternal does that.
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
        // Works only in the sleep aid. activeExperience stays SLEEP_AID, so when this session
        // ends, finishSession returns to the menu.
        if (state.value.activeExperience != HomeExperience.SLEEP_AID) return
        stopAudio()
        mutableState.update {
            it.copy(dreamSoundscape = DreamSoundscapeUiState())
        }
        startSession()
    }

    fun returnHome() {
        // Only the active experience changes; a running session or audio keeps going.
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
        // Only a running engine can be stopped, so repeated calls do nothing.
        if (sessionEngine.snapshot.phase != SessionPhase.RUNNING) return
        // The timer is cancelled before the engine stops, so it cannot also deliver a completed
        // summary for the same session.
        timerJob?.cancel()
        timerJob = null
        finishSession(sessionEngine.stop(clock.nowMillis()))
    }

    private fun finishSession(summary: SessionSummary) {
        // The foreground collection flag is dropped first; then the recorder is finished at the
        // engine's end time, so its artifacts run up to the summary's end.
        collectionForegroundController.setCollectionActive(false)
        val completion = longSessionRecorder.finish(summary.endUtcMillis)
        val baseSummary = summary.copy(
            betaWavePoints = completion.artifacts.betaWavePoints,
            activitySegments = completion.artifacts.activitySegments,
            nightmareEvents = sessionNightmareEvents.toList(),
            eegWaveform = completion.artifacts.waveformPreview,
        )
        // The experience is read before the update below, which sets it to MENU for anything other
        // than brain music.
        val completedExperience = state.value.activeExperience
        val isBrainMusic = completedExperience == HomeExperience.BRAIN_MUSIC
        mutableState.update {
            it.copy(
                nightmareEvents = baseSummary.nightmareEvents,
                sessionPhase = SessionPhase.IDLE,
                elapsedSeconds = baseSummary.durationSeconds,
                betaWavePoints = baseSummary.betaWavePoints,
                activitySegments = baseSummary.activitySegments,
                activeExperience = if (isBrainMusic) HomeExperience.BRAIN_MUSIC else HomeExperience.MENU,
                dreamSoundscape = DreamSoundscapeUiState(),
                completedBrainMusicSession = if (isBrainMusic) baseSummary else it.completedBrainMusicSession,
            )
        }
        // Queued behind all earlier checkpoints and chunks of the session, so the final write
        // comes last.
        enqueuePersistence("保存脑波会话失败") {
            finishSessionTail(this@AppViewModel, completion, baseSummary, isBrainMusic)
        }
        // Brain music sessions wait for an explicit request; an automatic soundscape may already exist.
        if (!isShuttingDown && !isBrainMusic && !automaticSoundscapeTriggered) {
            generateDreamSoundscape(baseSummary)
        }
    }

    /**
     * Generates the soundscape once per session, as soon as the recording so far contains a dream period.
     */
    internal fun startAutomaticDreamSoundscape(detectedAtUtcMillis: Long) {
        // At most one automatic generation per session, and none while a generation job is already
        // running.
        if (automaticSoundscapeTriggered || dreamSoundscapeJob?.isActive == true) return
        val baseSummary = sessionEngine.currentSummary(detectedAtUtcMillis).withSessionArtifacts()
        // With no dream period, the flag stays false, so a later detection can try again.
        if (SessionSummaryAnalyzer.analyze(baseSummary).dreamPeriods.isEmpty()) return
        automaticSoundscapeTriggered = true
        generateDreamSoundscape(baseSummary)
    }

    private fun SessionSummary.withSessionArtifacts(): SessionSummary {
        // Unlike checkpoints, this includes the waveform preview; the snapshot is taken at the
        // summary's own end time.
        val artifacts = longSessionRecorder.snapshot(endUtcMillis, true)
        return copy(
            betaWavePoints = artifacts.betaWavePoints,
            activitySegments = artifacts.activitySegments,
            nightmareEvents = sessionNightmareEvents.toList(),
            eegWaveform = artifacts.waveformPreview,
        )
    }

    fun toggleAudio() {
        // Ignored when no audio is active; otherwise it switches between pause and resume.
        if (!state.value.audio.isActive) return
        if (state.value.audio.isPaused) {
            audioController.resume()
        } else {
            audioController.pause()
        }
    }

    private fun startAdaptiveAudioJob() {
        audioCycleJob?.cancel()
        audioCycleJob = viewModelScope.launch {
            // One second is waited before counting, so each second is counted after it has played.
            if (!audioController.state.value.isActive) return@launch
            delay(1_000L)
            while (audioController.state.value.isActive) {
                // Paused seconds are neither counted nor evaluated, so the 30-minute cap and the
                // 30-second windows measure played time only.
                if (!audioController.state.value.isPaused) {
                    adaptiveAudioPlayedSeconds += 1L
                    adaptiveAudioWindowSeconds += 1L
                    // The cap is checked before the window, so at 1,800 s the audio stops and the
                    // 60th window is not evaluated.
                    if (adaptiveAudioPlayedSeconds >= MAX_AUDIO_PLAY_SECONDS) {
                        audioController.stop()
                        audioWindowSamples.clear()
                        adaptiveAudioWindowSeconds = 0L
                        // This job clears its own handle because it ends by returning, not by
                        // cancellation.
                        audioCycleJob = null
                        mutableState.update {
                            it.copy(
                                adaptiveAudioElapsedSeconds = adaptiveAudioPlayedSeconds,
                                dreamSoundscape = DreamSoundscapeUiState(),
                            )
                        }
                        // The sleep aid continues with EEG collection once the audio cycle ends.
                        if (state.value.activeExperience == HomeExperience.SLEEP_AID) {
                            startSession()
                        }
                        return@launch
                    }
                    // A window is evaluated after 30 counted seconds, and the evaluation resets
                    // the window counter.
                    if (adaptiveAudioWindowSeconds >= AUDIO_WINDOW_SECONDS) {
                        evaluateAdaptiveAudioWindow()
                    }
                    mutableState.update {
                        it.copy(adaptiveAudioElapsedSeconds = adaptiveAudioPlayedSeconds)
                    }
                }
                // Checked again after the work, so stopping audio during this second ends the loop
                // without another delay.
                if (!audioController.state.value.isActive) return@launch
                delay(1_000L)
            }
        }
    }

    private fun evaluateAdaptiveAudioWindow() {
        val journey = state.value.sleepJourney
        // Until the journey has a baseline, and during gentle recovery, the window's samples are
        // discarded without a decision.
        if (!journey.baselineReady || journey.stage == SleepJourneyStage.GENTLE_RECOVERY) {
            audioWindowSamples.clear()
            adaptiveAudioWindowSeconds = 0L
            return
        }
        val currentState = audioController.state.value
        // The decider gets the whole window of samples and the current profile.
        val decision = audioDecider.decide(audioWindowSamples, currentState.profile)
        when (decision.action) {
            AdaptiveAudioAction.LOWER_FREQUENCY,
            AdaptiveAudioAction.RAISE_FREQUENCY -> {
                // A frequency change is applied only when it names a different profile.
                if (decision.nextProfile != currentState.profile) {
                    audioController.setProfile(decision.nextProfile)
                }
            }
            AdaptiveAudioAction.REDUCE_VOLUME -> {
                // Example: a volume of 0.30 becomes a 10-second ramp to 0.25; at 0.12, the target
                // of 0.07 is raised to the 0.10 floor.
                smoothlySetVolume((currentState.volume - AUDIO_VOLUME_REDUCTION).coerceAtLeast(MIN_AUDIO_VOLUME))
            }
            AdaptiveAudioAction.HOLD -> Unit
        }
        // Every evaluated window is cleared, whatever the action.
        audioWindowSamples.clear()
        adaptiveAudioWindowSeconds = 0L
    }

    fun setVolume(value: Float) {
        // A running ramp is cancelled first, so a later ramp step cannot override the user's
        // choice. This value goes to the controller without clamping.
        volumeTransitionJob?.cancel()
        volumeTransitionJob = null
        audioController.setVolume(value)
    }

    internal fun smoothlySetVolume(target: Float) {
        // The start volume is read once, and every step is computed from it and the target.
        val current = audioController.state.value.volume
        // Targets are kept within 0.10..0.60, and a change smaller than 0.005 is skipped.
        val safeTarget = target.coerceIn(MIN_AUDIO_VOLUME, AUDIO_MAX_VOLUME)
        if (abs(current - safeTarget) < 0.005f) return
        volumeTransitionJob?.cancel()
        // Ramps the volume over 20 steps of 500 ms each.
        volumeTransitionJob = viewModelScope.launch {
            repeat(VOLUME_RAMP_STEPS) { step ->
                delay(VOLUME_RAMP_MILLIS / VOLUME_RAMP_STEPS)
                // The steps are linear: from 0.30 to 0.25, each step moves by 0.0025, and step 20
                // lands exactly on the target.
                val progress = (step + 1).toFloat() / VOLUME_RAMP_STEPS
                audioController.setVolume(current + (safeTarget - current) * progress)
            }
        }
    }

    fun selectSection(value: AppSection) = mutableState.update {
        // Changing section also drops the selected session and its loaded waveform.
        it.copy(
            section = value,
            selectedSessionId = null,
            selectedSessionDetail = null,
            selectedWaveformPage = null,
        )
    }

    fun generateSavedDreamSoundscape(summary: SessionSummary) {
        // No new generation starts while one is in progress; the work is delegated to the
        // generateSavedDreamSoundscape function that takes the view model.
        if (state.value.dreamSoundscape.isGenerating) return
        viewModelScope.launch { generateSavedDreamSoundscape(this@AppViewModel, summary) }
    }

    fun generateDreamSoundscape(summary: SessionSummary) {
        if (state.value.dreamSoundscape.isGenerating) return
        // A soundscape already saved for this summary is shown at once, without a quality check or
        // generation.
        dreamSoundscapeGenerator.findSaved(summary)?.let { saved ->
            showDreamSoundscape(saved, "本次脑波音乐已生成")
            return
        }
        // The quality check can refuse generation and supplies the message shown instead.
        val quality = BrainMusicQualityEvaluator.evaluate(summary)
        if (!quality.canGenerate) {
            showError(quality.message)
            return
        }

        // The generating state is set before the job launches, so the isGenerating guard rejects
        // repeat calls immediately.
        dreamSoundscapeJob?.cancel()
        mutableState.update {
            it.copy(
                dreamSoundscape = DreamSoundscapeUiState(
                    isGenerating = true,
                    progress = 0f,
                    message = "正在分析脑电起伏",
                ),
            )
        }
        dreamSoundscapeJob = viewModelScope.launch {
            val result = try {
                // Each progress report keeps isGenerating true and clamps its fraction into 0..1.
                dreamSoundscapeGenerator.generate(summary) { progress ->
                    mutableState.update {
                        it.copy(
                            dreamSoundscape = it.dreamSoundscape.copy(
                                isGenerating = true,
                                progress = progress.fraction.coerceIn(0f, 1f),
                                message = progress.message,
                            ),
                        )
                    }
                }
            } catch (error: CancellationException) {
                // A cancelled generation leaves the state untouched.
                return@launch
            } catch (error: Throwable) {
                // Other failures reset the soundscape state and set the error directly.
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
        // A fresh state with progress 1 replaces whatever was shown; the result's URI is stored as
        // a string.
        mutableState.update {
            it.copy(
                dreamSoundscape = DreamSoundscapeUiState(
                    progress = 1f,
                    message = message,
                    outputUri = result.uri.toString(),
                    displayName = result.displayName,
                    durationMillis = result.durationMillis,
                    title = result.title,
                    styleLabel = result.styleLabel,
                    signature = result.signature,
                ),
            )
        }
    }

    fun dismissDreamSoundscape() {
        // Cannot be dismissed while generating.
        if (state.value.dreamSoundscape.isGenerating) return
        mutableState.update { it.copy(dreamSoundscape = DreamSoundscapeUiState()) }
    }

    fun findSavedDreamSoundscape(summary: SessionSummary): DreamSoundscapeResult? =
        dreamSoundscapeGenerator.findSaved(summary)

    fun selectDate(value: LocalDate) = mutableState.update {
        // Changing the date also drops the selected session and its waveform page.
        it.copy(
            selectedDate = value,
            selectedSessionDetail = null,
            selectedSessionId = null,
            selectedWaveformPage = null,
        )
    }

    fun selectSession(id: String?) {
        // Loading is flagged only when a session is selected; a null id just clears the selection.
        mutableState.update {
            it.copy(
                selectedSessionId = id,
                selectedSessionDetail = null,
                selectedWaveformPage = null,
                selectedWaveformPageIndex = 0,
                selectedWaveformPageCount = 0,
                isWaveformPageLoading = id != null,
            )
        }
        id?.let { sessionId ->
            viewModelScope.launch {
                runCatching {
                    // The detail, the page count and the first page load one after another, and
                    // page 0 is loaded only when the count is above zero. On failure, the loading
                    // flag is cleared whichever session is selected by then.
                    val detail = repository.loadSession(sessionId)
                    val pageCount = repository.waveformPageCount(sessionId)
                    val waveform = pageCount.takeIf { it > 0 }
                        ?.let { repository.loadWaveformPage(sessionId, 0) }
                    // Results for a session that is no longer selected are dropped.
                    mutableState.update { current ->
                        if (current.selectedSessionId == sessionId) {
                            current.copy(
                                selectedSessionDetail = detail,
                                selectedWaveformPage = waveform,
                                selectedWaveformPageCount = pageCount,
                                isWaveformPageLoading = false,
                            )
                        } else {
                            current
                        }
                    }
                }.onFailure { error ->
                    mutableState.update { it.copy(isWaveformPageLoading = false) }
                    showError("读取脑电波形失败：${error.message ?: "未知错误"}")
                }
            }
        }
    }

    fun selectWaveformPage(pageIndex: Int) {
        val sessionId = state.value.selectedSessionId ?: return
        val pageCount = state.value.selectedWaveformPageCount
        // The index is clamped to the known pages: with 5 pages, 7 becomes 4; with 0 pages, every
        // request becomes 0.
        val target = pageIndex.coerceIn(0, (pageCount - 1).coerceAtLeast(0))
        // If that page is already shown, nothing is reloaded.
        if (target == state.value.selectedWaveformPageIndex && state.value.selectedWaveformPage != null) {
            return
        }
        // The old page is cleared and the new index is stored first; the stale-result check
        // compares against this index.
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
                    showError("读取第${target + 1}页脑电波形失败：${throwable.message ?: "未知错误"}")
                }
        }
    }

    fun clearError() {
        mutableState.update { it.copy(errorMessage = null) }
    }

    fun deleteSession(id: String) {
        viewModelScope.launch {
            // Deleting, clearing and saving the nickname each go through launchRepositoryAction
            // with their own error text.
            launchRepositoryAction({ repository.deleteSession(id) }, this@AppViewModel, "删除会话失败")
        }
    }
    fun clearAll() {
        viewModelScope.launch {
            launchRepositoryAction({ repository.clearAll() }, this@AppViewModel, "清除数据失败")
        }
    }
    fun setNickname(value: String) {
        viewModelScope.launch {
            launchRepositoryAction({ repository.setNickname(value) }, this@AppViewModel, "保存昵称失败")
        }
    }
    internal fun showError(message: String) {
        // Only one error is kept; a new one replaces any earlier message until clearError runs.
        mutableState.update { it.copy(errorMessage = message) }
    }
    suspend fun shutdownForExit() {
        // The flag is set first, so the finishSession below skips soundscape generation.
        isShuttingDown = true
        // Running jobs are cancelled before the session is finished, so no timer tick or audio
        // step runs alongside it.
        connectionActionJob?.cancel()
        deviceScanJob?.cancel()
        timerJob?.cancel()
        audioCycleJob?.cancel()
        volumeTransitionJob?.cancel()
        dreamSoundscapeJob?.cancel()
        if (sessionEngine.snapshot.phase == SessionPhase.RUNNING) {
            // Finishing queues the final summary write on the persistence chain.
            finishSession(sessionEngine.stop(clock.nowMillis()))
        }
        // Joining the tail waits for every queued write, because each write waits on the one
        // before it.
        persistenceTailJob?.join()
        // Audio stops and the device disconnects only after persistence has finished.
        audioController.stop()
        // runCatching absorbs any disconnect failure.
        runCatching { activeDataSource.disconnect() }
    }

    override fun onCleared() {
        // Unlike shutdownForExit, this cancels the persistence tail instead of waiting for it, and
        // it does not finish a running session.
        timerJob?.cancel()
        dreamSoundscapeJob?.cancel()
        audioCycleJob?.cancel()
        volumeTransitionJob?.cancel()
        connectionActionJob?.cancel()
        deviceScanJob?.cancel()
        persistenceTailJob?.cancel()
        audioController.stop()
        super.onCleared()
    }

}
