/*
 * Shows the manual pairing dialog as a read-only view of AppUiState in which every action is a
 * view-model call. Tapping a candidate device connects by its runtimeId. Once a device is
 * selected, its discovered endpoints appear below for choosing the data channel. The check marks
 * come from comparing runtime ids with selectedDeviceId and selectedEndpointId, so they move only
 * when the view model updates state. A tap outside and the close button both go to
 * dismissDevicePicker.
 */
package com.jalromex.eegdream.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jalromex.eegdream.eeg.bluetooth.BleScanState
import com.jalromex.eegdream.eeg.bluetooth.ServiceDiscoveryState

/**
 * Choosing the headband by hand: the EEG devices found (a tap connects), the data endpoints of the
 * selected device (a tap selects), refresh, re-read services and close.
 */
@Composable
fun DevicePickerDialog(state: AppUiState, viewModel: AppViewModel) {
    AlertDialog(
        onDismissRequest = viewModel::dismissDevicePicker,
        title = { Text("选择脑电设备") },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // On completion the count is the size of tgamCandidateDevices, the same list drawn
                // below.
                Text(
                    when (state.bleScanState) {
                        BleScanState.IDLE -> "尚未扫描"
                        BleScanState.SCANNING -> "正在扫描…"
                        BleScanState.COMPLETE -> "扫描完成，发现 ${state.tgamCandidateDevices.size} 台脑电设备"
                        BleScanState.ERROR -> "扫描失败"
                    },
                    color = MaterialTheme.colorScheme.secondary,
                )
                // The device buttons are disabled while a connection is busy, so a second connect
                // cannot be started from here mid-attempt.
                state.tgamCandidateDevices.forEach { device ->
                    TextButton(onClick = { viewModel.connectToDevice(device.runtimeId) }, enabled = !state.isConnectionBusy) {
                        val mark = if (device.runtimeId == state.selectedDeviceId) "✓ " else ""
                        // The signal strength is optional, and a missing value leaves the end
                        // blank instead of printing null.
                        Text("$mark${device.displayName}　${device.rssi?.let { "$it dBm" } ?: ""}")
                    }
                }
                // The endpoint section appears only when a device is selected. Its heading shows
                // the discovery state, and the list is whatever gattEndpoints currently holds.
                if (state.selectedDeviceId != null) {
                    Text(
                        "数据通道（${
                            when (state.serviceDiscoveryState) {
                                ServiceDiscoveryState.IDLE -> "未读取"
                                ServiceDiscoveryState.DISCOVERING -> "正在读取服务"
                                ServiceDiscoveryState.COMPLETE -> "已读取"
                                ServiceDiscoveryState.UNAVAILABLE -> "服务不可用"
                                ServiceDiscoveryState.ERROR -> "读取失败"
                            }
                        }）",
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Unlike the device buttons, endpoint selection is not gated on
                    // isConnectionBusy.
                    state.gattEndpoints.forEach { endpoint ->
                        TextButton(onClick = { viewModel.selectTgamEndpoint(endpoint.runtimeId) }) {
                            val mark = if (endpoint.runtimeId == state.selectedEndpointId) "✓ " else ""
                            // take(8) shows at most the first eight characters of each UUID, and a
                            // shorter string is shown whole.
                            Text("$mark${endpoint.characteristicUuid.take(8)}（服务 ${endpoint.serviceUuid.take(8)}）")
                        }
                    }
                }
                Row {
                    TextButton(onClick = viewModel::refreshDevicePicker) { Text("刷新") }
                    // Re-reading services needs a selected device, the same condition that shows
                    // the endpoint section.
                    TextButton(onClick = viewModel::refreshTgamServices, enabled = state.selectedDeviceId != null) { Text("重新读取服务") }
                }
            }
        },
        confirmButton = { TextButton(onClick = viewModel::dismissDevicePicker) { Text("关闭") } },
    )
}
