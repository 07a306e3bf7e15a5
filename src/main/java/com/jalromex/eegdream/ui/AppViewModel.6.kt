package com.jalromex.eegdream.ui

import android.app.Application
import androidx.lifecycle.ViewModel
import com.jalromex.eegdream.eeg.bluetooth.Ads1299BleProfile
import com.jalromex.eegdream.eeg.bluetooth.BluetoothAccessState
import com.jalromex.eegdream.eeg.bluetooth.BluetoothTgamDataSource
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

class AppViewModel(application: Application) : ViewModel() {
    private var deviceScanJob: Job? = null
    val tgamDataSource = BluetoothTgamDataSource(application)

    private suspend fun connectSpecificDevice(runtimeId: String) {
        val access = tgamDataSource.refreshAccessState()
        when (access) {
            BluetoothAccessState.READY -> Unit
            BluetoothAccessState.PERMISSION_REQUIRED -> throw IllegalStateException("请先授权附近蓝牙设备权限")
            BluetoothAccessState.DISABLED -> throw IllegalStateException("请先开启手机蓝牙")
            BluetoothAccessState.UNSUPPORTED -> throw IllegalStateException("本机不支持BLE蓝牙")
        }

        // Only a device seen in the current scan with a positive profile priority may be
        // connected.
        val selected = tgamDataSource.devices.value.firstOrNull { device ->
            device.runtimeId == runtimeId && device.discoveredNow && Ads1299BleProfile.devicePriority(device.displayName) > 0
        } ?: throw IllegalStateException("所选设备已不在附近，请刷新后重试")

        deviceScanJob?.cancel()
        deviceScanJob = null
        updateConnectionMessage("正在连接 ${selected.displayName}…")
        if (tgamDataSource.selectedDeviceId.value != runtimeId) {
            tgamDataSource.selectDevice(runtimeId)
        }

        // Services are re-read only when no endpoints are known or none is selected.
        if (tgamDataSource.endpoints.value.isEmpty() || tgamDataSource.selectedEndpointId.value == null) {
            val servicesReady = refreshSelectedDeviceServicesWithRetry()
            if (!servicesReady) throw IllegalStateException("无法读取所选设备的脑电数据通道")
            delay(250)
        }

        // The currently selected endpoint is tried first.
        val preferredEndpointId = tgamDataSource.selectedEndpointId.value
        val triedEndpoints = Ads1299BleProfile
            .sortEndpoints(tgamDataSource.endpoints.value)
            .filter { endpoint -> Ads1299BleProfile.isDataEndpoint(endpoint) }
            .sortedByDescending { endpoint -> endpoint.runtimeId == preferredEndpointId }
        if (triedEndpoints.isEmpty()) throw IllegalStateException("所选设备没有兼容的脑电数据通道")

        var sawBluetoothData = false
        // Each data endpoint gets up to two connect-and-verify attempts.
        for (endpoint in triedEndpoints) {
            repeat(2) { attempt ->
                val selectedEndpoint = tgamDataSource.selectEndpoint(endpoint.runtimeId)
                // If the endpoint cannot be selected, this attempt is skipped with no connect or
                // disconnect.
                if (selectedEndpoint) {
                    // Only retries wait; the first attempt connects at once.
                    if (attempt > 0) delay(800)
                    updateConnectionMessage("正在验证 ${selected.displayName} 的脑电数据…")
                    val verified = connectSelectedEndpointAndVerify()
                    if (verified) return
                    // Bytes arriving on any failed attempt switch the final error to the
                    // protocol-mismatch message instead of the no-data one.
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
        tgamDataSource.connect()
        // Null here means verifyEndpointData did not return within 5 s.
        val verified = withTimeoutOrNull(5_000) {
            tgamDataSource.verifyEndpointData()
        }
        return verified != null
    }
}
