package com.jalromex.eegdream.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalromex.eegdream.audio.AudioController
import com.jalromex.eegdream.data.DreamRepository
import com.jalromex.eegdream.domain.EegWaveformChunk
import com.jalromex.eegdream.domain.LongSessionArtifacts
import com.jalromex.eegdream.domain.LongSessionRecorder
import com.jalromex.eegdream.domain.NightmareEvent
import com.jalromex.eegdream.domain.SessionEngine
import com.jalromex.eegdream.domain.SessionPhase
import com.jalromex.eegdream.domain.SessionSummary
import com.jalromex.eegdream.eeg.EegConnectionState
import com.jalromex.eegdream.eeg.EegDataSource
import com.jalromex.eegdream.eeg.SystemUtcClock
import com.jalromex.eegdream.eeg.UtcClock
import com.jalromex.eegdream.eeg.bluetooth.BluetoothAccessState
import com.jalromex.eegdream.eeg.bluetooth.BluetoothTgamDataSource
import com.jalromex.eegdream.eeg.bluetooth.CollectionForegroundController
import com.jalromex.eegdream.eeg.bluetooth.NoOpCollectionForegroundController
import com.jalromex.eegdream.soundscape.DreamSoundscapeGenerator
import com.jalromex.eegdream.soundscape.NoOpDreamSoundscapeGenerator
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class AppViewModel(
    private val tgamDataSource: BluetoothTgamDataSource,
    private val collectionForegroundController: CollectionForegroundController =
        NoOpCollectionForegroundController,
    private val audioController: AudioController,
    private val repository: DreamRepository,
    private val clock: UtcClock = SystemUtcClock,
    private val sessionEngine: SessionEngine = SessionEngine(),
    private val soundscapeGenerator: DreamSoundscapeGenerator = NoOpDreamSoundscapeGenerator(),
    restoreOnStart: Boolean = false,
) : ViewModel() {

    private val mutableState: MutableStateFlow<AppUiState>
    val state: StateFlow<AppUiState>
    private var activeDataSource: EegDataSource? = null
    private var sampleCollectorJob: Job? = null
    private var connectionCollectorJob: Job? = null
    private var persistenceTailJob: Job? = null
    private var deviceScanJob: Job? = null
    private val longSessionRecorder: LongSessionRecorder
    private val sessionNightmareEvents: MutableList<NightmareEvent>

    private fun currentSessionArtifacts(nowUtcMillis: Long = clock.nowMillis()): LongSessionArtifacts {
        // Without a start time there is no recorder data, so the current UI points and segments
        // are returned with no waveform chunks.
        val sessionStartedUtcMillis = sessionEngine.snapshot.startUtcMillis ?: return LongSessionArtifacts(
            betaWavePoints = state.value.betaWavePoints,
            activitySegments = state.value.activitySegments,
            waveformChunks = null,
        )
        // The time is clamped to the session start so the recorder is never asked for a moment
        // before the session began, even if the clock steps backwards.
        return longSessionRecorder.snapshot(max(nowUtcMillis, sessionStartedUtcMillis))
    }

    private fun persistWaveformChunk(chunk: EegWaveformChunk, checkpointUtcMillis: Long) {
        // The checkpoint is built now, on the caller, so it reflects the moment this chunk arrived
        // rather than when the IO coroutine later runs.
        val checkpointSummary = buildSessionCheckpoint(checkpointUtcMillis)
        enqueuePersistence("保存脑电分块失败") {
            repository.saveWaveformChunk(chunk)
            checkpointSummary?.let { repository.checkpointSession(it) }
        }
    }

    private fun buildSessionCheckpoint(nowUtcMillis: Long): SessionSummary? {
        // Outside RUNNING no checkpoint is made, so only the chunk itself is saved.
        if (sessionEngine.snapshot.phase != SessionPhase.RUNNING) {
            return null
        }

        val summary = sessionEngine.currentSummary(nowUtcMillis)
        val artifacts = longSessionRecorder.snapshot(nowUtcMillis)
        return summary.copy(
            betaWavePoints = artifacts.betaWavePoints,
            activitySegments = artifacts.activitySegments,
            nightmareEvents = sessionNightmareEvents.toList(),
            waveformChunks = null,
        )
    }

    // Each write waits for the previous one so persistence stays in order.
    private fun enqueuePersistence(errorMessage: String, block: suspend () -> Unit): Job {
        // The predecessor is captured before launching, so each write joins only the job queued
        // just before it. A failed write cannot stall the chain, because runCatching absorbs the
        // exception and the job still completes.
        val predecessor = persistenceTailJob
        val job = viewModelScope.launch(Dispatchers.IO) {
            predecessor?.join()
            runCatching { block() }
                .onFailure { throwable ->
                    mutableState.update { current ->
                        current.copy(errorMessage = throwable.message ?: errorMessage)
                    }
                }
        }
        persistenceTailJob = job
        return job
    }

    private fun bindDataSource(dataSource: EegDataSource) {
        // The previous collectors are cancelled first so two sources never feed state at once.
        connectionCollectorJob?.cancel()
        sampleCollectorJob?.cancel()
        activeDataSource = dataSource
        connectionCollectorJob = viewModelScope.launch { dataSource.collectConnection(this@AppViewModel) }
        sampleCollectorJob = viewModelScope.launch { dataSource.collectSamples(this@AppViewModel) }
    }

    fun scanBleDevices() {
        if (deviceScanJob?.isActive == true) return
        deviceScanJob = viewModelScope.launch {
            runCatching { tgamDataSource.scanDevices() }
                .onFailure { showError("BLE设备扫描失败") }
        }.also { job ->
            job.invokeOnCompletion {
                // The identity check stops a cancelled older scan, finishing late, from clearing
                // the job of a newer scan started by refreshDevicePicker.
                if (deviceScanJob === job) {
                    deviceScanJob = null
                }
            }
        }
    }

    fun openDevicePicker() {
        if (state.value.connection == EegConnectionState.CONNECTED) return
        viewModelScope.launch {
            when (tgamDataSource.refreshAccessState()) {
                BluetoothAccessState.READY -> {
                    mutableState.update {
                        it.copy(
                            tgamPickerVisible = true,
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
                tgamPickerVisible = false,
            )
        }
    }

    fun refreshDevicePicker() {
        deviceScanJob?.cancel()
        // The field is cleared here because the cancelled job may still report isActive and would
        // make scanBleDevices return early.
        deviceScanJob = null
        scanBleDevices()
    }

    fun selectTgamDevice(runtimeId: String) {
        viewModelScope.launch {
            tgamDataSource.selectDevice(runtimeId)
        }
    }

    private companion object
}
