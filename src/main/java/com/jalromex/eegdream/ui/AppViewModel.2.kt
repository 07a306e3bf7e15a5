package com.jalromex.eegdream.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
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
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// Holds the UI state and keeps it in sync with the Bluetooth data source,
// the audio controller and the repository.
class AppViewModel(
    private val tgamDataSource: BluetoothTgamDataSource,
    private val collectionForegroundController: CollectionForegroundController,
    private val audioController: AudioController,
    private val repository: DreamRepository,
    private val clock: UtcClock,
    private val sessionEngine: SessionEngine,
    private val dreamSoundscapeGenerator: DreamSoundscapeGenerator,
    private val autoConnectOnStart: Boolean,
) : ViewModel() {

    private val mutableState = MutableStateFlow(AppUiState())
    val state: StateFlow<AppUiState> = mutableState.asStateFlow()

    /**
     * Compared by identity (===) in the collectors below to decide whether TGAM updates reach the
     * UI.
     */
    private var activeDataSource: EegDataSource = tgamDataSource
    private val sleepDetector = SleepOnsetDetector()
    private val audioDecider = AdaptiveAudioDecider()
    private val sleepJourneyController = SleepJourneyController()
    private val possibleDreamDetector = PossibleDreamWindowDetector()
    private val nightmareDetector = SuspectedNightmareDetector()
    private val longSessionRecorder = LongSessionRecorder()
    private val sessionNightmareEvents = mutableListOf<NightmareEvent>()

    private val audioWindowSamples = mutableListOf<EegSample>()

    /**
     * These are the starting values used before any journey update has been recorded.
     */
    private var lastSleepJourneyStage: SleepJourneyStage = SleepJourneyStage.CALIBRATING
    private var lastSleepJourneyProfile: SleepAudioProfile = SleepAudioProfile.ALPHA_10_READY_SLEEP

    init {
        bindDataSource(tgamDataSource)
        viewModelScope.launch {
            // Bluetooth access state is applied whatever source is active, unlike the TGAM fields
            // below.
            tgamDataSource.accessState.collect { accessState ->
                mutableState.update {
                    it.copy(bluetoothAccessState = accessState)
                }
            }
        }
        viewModelScope.launch {
            tgamDataSource.scanState.collect { tgamScanState ->
                mutableState.update {
                    it.copy(
                        tgamScanState = if (activeDataSource === tgamDataSource) {
                            tgamScanState
                        } else {
                            it.tgamScanState
                        },
                    )
                }
            }
        }
        viewModelScope.launch {
            tgamDataSource.devices.collect { devices ->
                mutableState.update {
                    // Both the raw list and the compatible subset are stored. They change together
                    // and stay frozen together while another source is active.
                    it.copy(
                        tgamDevices = if (activeDataSource === tgamDataSource) devices else it.tgamDevices,
                        tgamCandidateDevices = if (activeDataSource === tgamDataSource) {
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
                        selectedTgamDevice = if (activeDataSource === tgamDataSource) {
                            selectedDeviceId
                        } else {
                            it.selectedTgamDevice
                        },
                    )
                }
            }
        }
        viewModelScope.launch {
            tgamDataSource.endpoints.collect { endpoints ->
                mutableState.update {
                    it.copy(
                        tgamEndpoints = if (activeDataSource === tgamDataSource) {
                            endpoints
                        } else {
                            it.tgamEndpoints
                        },
                    )
                }
            }
        }
        viewModelScope.launch {
            tgamDataSource.selectedEndpointId.collect { endpointId ->
                mutableState.update {
                    it.copy(
                        selectedTgamEndpoint = if (activeDataSource === tgamDataSource) {
                            endpointId
                        } else {
                            it.selectedTgamEndpoint
                        },
                    )
                }
            }
        }
        viewModelScope.launch {
            tgamDataSource.serviceDiscoveryState.collect { tgamServiceDiscoveryState ->
                mutableState.update {
                    it.copy(
                        tgamServiceDiscoveryState = if (activeDataSource === tgamDataSource) {
                            tgamServiceDiscoveryState
                        } else {
                            it.tgamServiceDiscoveryState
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
                        wearState = if (activeDataSource === tgamDataSource) {
                            nextWearState
                        } else {
                            it.wearState
                        },
                    )
                }
            }
        }
        viewModelScope.launch {
            // The speaker flag is read from the controller rather than collected, so it only
            // refreshes when the audio state emits.
            audioController.state.collect { nextAudioState ->
                mutableState.update {
                    it.copy(
                        audioState = nextAudioState,
                        speakerModeActive = audioController.isSpeakerModeActive(),
                    )
                }
            }
        }
        viewModelScope.launch {
            // Alpha stimulus events go straight from the TGAM source to audio, without the
            // active-source check the state fields use.
            tgamDataSource.alphaStimulusEvents.collect(audioController::triggerAlphaStimulus)
        }
        viewModelScope.launch {
            // Recovery runs before history is collected in the same coroutine, so the first
            // session list already includes recovered sessions. A recovery failure only shows an
            // error, and history loading still goes ahead.
            runCatching { repository.recoverIncompleteSessions() }
                .onFailure { error ->
                    showError("恢复未完成会话失败：${error.message ?: "未知错误"}")
                }
            repository.sessions
                .catch { error -> showError("读取会话历史失败：${error.message ?: "未知错误"}") }
                .collect { sessions ->
                    mutableState.update {
                        it.copy(sessions = sessions)
                    }
                }
        }
        viewModelScope.launch {
            repository.nickname.collect { nickname ->
                mutableState.update { it.copy(nickname = nickname) }
            }
        }

        // This runs last, after every collector is launched, so connection state changes started
        // here have subscribers. showFailure = false keeps the automatic attempt from reporting a
        // failure the user did not start.
        if (autoConnectOnStart) {
            startConnection(showFailure = false)
        }
    }

    private companion object
}
