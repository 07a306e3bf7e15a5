package com.jalromex.eegdream.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalromex.eegdream.domain.SessionPhase
import com.jalromex.eegdream.eeg.EegConnectionState
import com.jalromex.eegdream.eeg.EegDataSource
import com.jalromex.eegdream.eeg.bluetooth.BluetoothAccessState
import com.jalromex.eegdream.eeg.bluetooth.BluetoothTgamDataSource
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppViewModel(
    private val settingsStore: SettingsStore,
    private val features: AppFeatures,
) : ViewModel() {

    private companion object

    private var connectionActionJob: Job? = null
    /**
     * The source runs in viewModelScope, so its coroutines are cancelled when this ViewModel is
     * cleared.
     */
    private val tgamDataSource = BluetoothTgamDataSource(features.bluetooth, viewModelScope)
    private val mutableState = MutableStateFlow(AppUiState())
    val state: StateFlow<AppUiState> = mutableState.asStateFlow()
    private var activeDataSource: EegDataSource = tgamDataSource

    fun connectToDevice(runtimeId: String) {
        // Checks both the busy flag and the running job so a second tap cannot start a parallel
        // connection.
        if (state.value.isConnectionBusy || connectionActionJob?.isActive == true) return
        connectionActionJob = viewModelScope.launch {
            mutableState.update {
                it.copy(
                    isConnectionActionInProgress = true,
                    connectionStatusMessage = "正在连接所选设备…",
                )
            }
            // runCatching also catches coroutine cancellation, so the failure is filtered below to
            // keep a cancelled attempt from showing an error.
            runCatching { connectSpecificDevice(runtimeId) }
                .onFailure { failure ->
                    if (failure !is CancellationException) {
                        // A null message from friendlyConnectionMessage means the failure is
                        // dropped without showing an error.
                        friendlyConnectionMessage(failure, showFailure = true)?.let(::showError)
                    }
                }
            // This runs after success or a caught failure, so the busy flag is not left set after
            // a failed attempt.
            mutableState.update { it.copy(isConnectionActionInProgress = false) }
        }
    }

    fun selectTgamEndpoint(runtimeId: String) {
        viewModelScope.launch {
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
        if (state.value.isConnectionBusy) return
        if (state.value.connection == EegConnectionState.CONNECTED) {
            if (connectionActionJob?.isActive == true) return
            connectionActionJob = viewModelScope.launch {
                // The running session and audio are stopped before the source disconnects, so
                // neither is still running when the device link goes away.
                if (state.value.sessionPhase == SessionPhase.RUNNING) stopSession()
                if (state.value.audio.isActive) stopAudio()
                activeDataSource.disconnect()
                mutableState.update { it.copy(connectionStatusMessage = "设备已断开") }
            }
        } else {
            startConnection(showFailure = true)
        }
    }

    fun onBluetoothPermissionsChanged() {
        viewModelScope.launch {
            when (tgamDataSource.refreshAccessState()) {
                // Only a READY state opens the picker. Every other state shows its own error
                // instead.
                BluetoothAccessState.READY -> openDevicePicker()
                BluetoothAccessState.PERMISSION_REQUIRED ->
                    showError("需要附近设备权限才能连接脑电设备")
                BluetoothAccessState.DISABLED -> showError("请先开启手机蓝牙")
                BluetoothAccessState.UNSUPPORTED -> showError("这台手机不支持BLE蓝牙")
            }
        }
    }

    private fun startConnection(showFailure: Boolean) {
        // Only the job is checked here. The public caller has already rejected a busy state.
        if (connectionActionJob?.isActive == true) return
        connectionActionJob = viewModelScope.launch {
            mutableState.update {
                it.copy(
                    isConnectionActionInProgress = true,
                    connectionStatusMessage = if (tgamDataSource.selectedEndpointId.value != null) {
                        "正在连接上次使用的设备…"
                    } else {
                        "正在查找附近的脑电设备…"
                    },
                )
            }
            runCatching { connectTgamAutomatically() }
                .onFailure { failure ->
                    if (failure !is CancellationException) {
                        friendlyConnectionMessage(failure, showFailure)?.let(::showError)
                    }
                }
            mutableState.update { it.copy(isConnectionActionInProgress = false) }
        }
    }

}
