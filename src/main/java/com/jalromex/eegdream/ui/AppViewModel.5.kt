package com.jalromex.eegdream.ui

import androidx.lifecycle.ViewModel
import com.jalromex.eegdream.eeg.bluetooth.Ads1299BleProfile
import com.jalromex.eegdream.eeg.bluetooth.BluetoothAccessState
import com.jalromex.eegdream.eeg.bluetooth.BluetoothTgamDataSource
import com.jalromex.eegdream.eeg.bluetooth.TgamDeviceInfo
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AppViewModel(
    private val tgamDataSource: BluetoothTgamDataSource,
) : ViewModel() {

    private val _uiState = MutableStateFlow(AppUiState())
    val state: StateFlow<AppUiState> = _uiState.asStateFlow()

    // Tries the remembered device first; otherwise scans and probes recognized devices
    // and their data endpoints until valid EEG frames arrive.
    private suspend fun connectTgamAutomatically() {
        // Each non-ready state throws IllegalStateException carrying the user-facing message.
        when (tgamDataSource.refreshAccessState()) {
            BluetoothAccessState.PERMISSION_REQUIRED -> error("请先授权附近蓝牙设备权限")
            BluetoothAccessState.DISABLED -> error("请先开启手机蓝牙")
            BluetoothAccessState.UNSUPPORTED -> error("本机不支持BLE蓝牙")
            BluetoothAccessState.READY -> Unit
        }

        // With a remembered device and endpoint, this path either connects or throws; it never
        // falls through to other devices.
        if (tgamDataSource.selectedDeviceId.value != null && tgamDataSource.selectedEndpointId.value != null) {
            val remembered = requireNotNull(tgamDataSource.selectedDeviceId.value)
            updateConnectionMessage("正在连接上次使用的设备…")
            if (connectSelectedEndpointAndVerify()) return
            tgamDataSource.disconnect()
            repeat(2) { attempt ->
                updateConnectionMessage("正在寻找上次使用的设备（${attempt + 1}/2）…")
                tgamDataSource.scanDevices()
                if (tgamDataSource.devices.value.any { it.runtimeId == remembered && it.discoveredNow }) {
                    connectSpecificDevice(remembered)
                    return
                }
                // The pause falls between the two scans, never after the last.
                if (attempt < 1) delay(800)
            }
            error("上次使用的设备当前不在附近")
        }

        if (tgamDataSource.devices.value.none { it.discoveredNow && Ads1299BleProfile.devicePriority(it.displayName) > 0 }) {
            for (attempt in 0 until 2) {
                updateConnectionMessage("正在查找附近的脑电设备（${attempt + 1}/2）…")
                tgamDataSource.scanDevices()
                if (tgamDataSource.devices.value.any { it.discoveredNow && Ads1299BleProfile.devicePriority(it.displayName) > 0 }) break
                if (attempt < 1) delay(800)
            }
        }

        val rememberedDeviceId = tgamDataSource.selectedDeviceId.value
        // Keeps only recognized names, preferring ones seen in this scan and falling back to
        // earlier-known ones. Order: remembered device, then seen now, then name priority, then
        // signal; a missing signal sorts last.
        val deviceCandidates = tgamDataSource.devices.value
            .filter { Ads1299BleProfile.devicePriority(it.displayName) > 0 }
            .let { devices -> devices.filter { it.discoveredNow }.ifEmpty { devices } }
            .sortedWith(
                compareByDescending<TgamDeviceInfo> { it.runtimeId == rememberedDeviceId }
                    .thenByDescending { it.discoveredNow }
                    .thenByDescending { Ads1299BleProfile.devicePriority(it.displayName) }
                    .thenByDescending { it.signalStrengthDbm ?: Int.MIN_VALUE },
            )
        if (deviceCandidates.isEmpty()) error("未发现可连接的BLE脑电设备")

        var sawBleTraffic = false
        for (device in deviceCandidates) {
            updateConnectionMessage("已发现设备，正在识别脑电数据通道…")
            var touchedGattForServices = false
            if (tgamDataSource.selectedDeviceId.value != device.runtimeId) {
                tgamDataSource.selectDevice(device.runtimeId)
                touchedGattForServices = true
            }
            if (tgamDataSource.endpoints.value.isEmpty() || tgamDataSource.selectedEndpointId.value == null) {
                // A device whose services cannot be read is skipped, not treated as fatal.
                if (!refreshSelectedDeviceServicesWithRetry()) continue
                touchedGattForServices = true
            }
            // The pause happens only after switching devices or re-reading services.
            if (touchedGattForServices) {
                delay(250)
            }

            val selectedEndpoint = tgamDataSource.selectedEndpointId.value
            val candidateEndpoints = Ads1299BleProfile.sortEndpoints(tgamDataSource.endpoints.value)
                .filter { Ads1299BleProfile.isDataEndpoint(it) }
                .sortedByDescending { it.runtimeId == selectedEndpoint }

            for (endpoint in candidateEndpoints) {
                repeat(2) { attemptIndex ->
                    if (!tgamDataSource.selectEndpoint(endpoint.runtimeId)) return@repeat
                    if (attemptIndex > 0) delay(800)
                    updateConnectionMessage("正在建立连接并验证脑电数据…")
                    val success = connectSelectedEndpointAndVerify()
                    // Accumulates across every device and attempt, so any bytes seen anywhere
                    // switch the final error to the firmware-format message.
                    sawBleTraffic = sawBleTraffic || tgamDataSource.diagnostics.value.bytesReceived > 0L
                    if (success) return
                    // Disconnects before the next attempt or endpoint so it starts without a live
                    // link.
                    tgamDataSource.disconnect()
                }
            }
        }

        error(
            if (sawBleTraffic) {
                "已收到蓝牙数据，但没有识别到ADS1299-EEG数据帧，请检查设备固件版本"
            } else {
                "未收到ADS1299-EEG脑电数据，请确认新采集设备已开机且未被其他手机占用"
            },
        )
    }

}
