/*
 * Holds one immutable snapshot of everything the app's screens show: loading and error flags, EEG
 * connection and Bluetooth scan progress, discovered devices and GATT endpoints, live samples with
 * sleep and nightmare assessments, session timing and audio playback, plus saved session history
 * with paged waveform browsing. Every field has a default, so an instance built with no arguments
 * describes startup: loading, disconnected, scanning idle, on the home section, with no samples or
 * sessions. Because it is a data class, a changed screen state is made with copy(), which keeps
 * every field not named.
 */
package com.jalromex.eegdream.ui

import com.jalromex.eegdream.audio.AudioPlaybackState
import com.jalromex.eegdream.domain.BetaWavePoint
import com.jalromex.eegdream.domain.BrainActivitySegment
import com.jalromex.eegdream.domain.BrainState
import com.jalromex.eegdream.domain.EegSample
import com.jalromex.eegdream.domain.NightmareAssessment
import com.jalromex.eegdream.domain.NightmareEvent
import com.jalromex.eegdream.domain.RecordedEegWaveform
import com.jalromex.eegdream.domain.SessionPhase
import com.jalromex.eegdream.domain.SessionSummary
import com.jalromex.eegdream.domain.SleepAssessment
import com.jalromex.eegdream.domain.SleepJourneyGuidance
import com.jalromex.eegdream.eeg.EegConnectionState
import com.jalromex.eegdream.eeg.bluetooth.BleScanState
import com.jalromex.eegdream.eeg.bluetooth.BluetoothAccessState
import com.jalromex.eegdream.eeg.bluetooth.ServiceDiscoveryState
import com.jalromex.eegdream.eeg.bluetooth.TgamDeviceInfo
import com.jalromex.eegdream.eeg.bluetooth.TgamDiagnostics
import com.jalromex.eegdream.eeg.bluetooth.TgamGattEndpoint

import java.time.LocalDate

/**
 * Nullable fields use null for "nothing chosen or known yet", so isWorn has three states, where
 * null means wear status has not been reported. The default for selectedDate calls LocalDate.now()
 * each time the constructor runs without that argument, but copy() carries the stored date forward
 * unchanged. A waveform page count of 0 with index 0 means no recorded page exists, so the index
 * is only meaningful when the count is above zero.
 */
data class AppUiState(
    val isLoading: Boolean = true,
    val errorMessage: String? = null,
    val isConnectionBusy: Boolean = false,
    val connectionMessage: String? = null,
    val section: AppSection = AppSection.HOME,
    val connection: EegConnectionState = EegConnectionState.DISCONNECTED,
    val bluetoothAccess: BluetoothAccessState = BluetoothAccessState.READY,
    val bleScanState: BleScanState = BleScanState.IDLE,
    val bleDevices: List<TgamDeviceInfo> = emptyList(),
    val tgamCandidateDevices: List<TgamDeviceInfo> = emptyList(),
    val selectedDeviceId: String? = null,
    val showDevicePicker: Boolean = false,
    val gattEndpoints: List<TgamGattEndpoint> = emptyList(),
    val selectedEndpointId: String? = null,
    val serviceDiscoveryState: ServiceDiscoveryState = ServiceDiscoveryState.IDLE,
    val tgamDiagnostics: TgamDiagnostics = TgamDiagnostics(),
    val latestSample: EegSample? = null,
    val recentSamples: List<EegSample> = emptyList(),
    val isWorn: Boolean? = null,
    val brainState: BrainState = BrainState.AWAKE,
    val sleepAssessment: SleepAssessment = SleepAssessment(),
    val nightmareAssessment: NightmareAssessment = NightmareAssessment(),
    val nightmareEvents: List<NightmareEvent> = emptyList(),
    val sessionPhase: SessionPhase = SessionPhase.IDLE,
    val elapsedSeconds: Long = 0,
    val dreamWindows: List<Long> = emptyList(),
    val betaWavePoints: List<BetaWavePoint> = emptyList(),
    val activitySegments: List<BrainActivitySegment> = emptyList(),
    val audio: AudioPlaybackState = AudioPlaybackState(),
    val speakerModeActive: Boolean = false,
    val adaptiveAudioElapsedSeconds: Long = 0,
    val sleepJourney: SleepJourneyGuidance = SleepJourneyGuidance(),
    val homeExperience: HomeExperience = HomeExperience.MENU,
    val activeExperience: HomeExperience? = null,
    val sleepAudioEndUtcMillis: Long? = null,
    val completedBrainMusicSession: SessionSummary? = null,
    val sessions: List<SessionSummary> = emptyList(),
    val nickname: String = "追梦者",
    val selectedDate: LocalDate = LocalDate.now(),
    val selectedSessionId: String? = null,
    val selectedSessionDetail: SessionSummary? = null,
    val selectedWaveformPage: RecordedEegWaveform? = null,
    val selectedWaveformPageIndex: Int = 0,
    val selectedWaveformPageCount: Int = 0,
    val isWaveformPageLoading: Boolean = false,
    val dreamSoundscape: DreamSoundscapeUiState = DreamSoundscapeUiState()
)
