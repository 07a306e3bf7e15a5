/*
 * Renders the connection card from one AppUiState snapshot: the connection label and its progress
 * text, the connect and device-picker buttons, a status line, and the latest reading's values once
 * one exists. Button actions leave through the two callbacks, and both buttons are disabled while
 * a connection attempt is busy. The battery bars are the only local state: a remembered level that
 * is recomputed from the raw percent each time the percent changes. The label extension maps each
 * EegConnectionState to the text on the first line.
 */
package com.jalromex.eegdream.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jalromex.eegdream.domain.BatteryLevelDisplay
import com.jalromex.eegdream.domain.SignalInterpreter
import com.jalromex.eegdream.eeg.EegConnectionState

/**
 * Always on top: the headband's connection with connect/disconnect and the device picker, wear
 * state, signal quality, battery and the latest reading with its brain state and sleep assessment.
 */
@Composable
fun ConnectionBar(state: AppUiState, onConnect: () -> Unit, onOpenDevicePicker: () -> Unit) {
    val connected = state.connection == EegConnectionState.CONNECTED
    // The previous level is kept so BatteryLevelDisplay's hysteresis can hold it across small swings.
    var batteryLevel by remember { mutableStateOf<Int?>(null) }
    // This reruns only when the raw percent changes, passing the last shown level back in.
    LaunchedEffect(state.tgamDiagnostics.batteryPercent) {
        batteryLevel = BatteryLevelDisplay.level(state.tgamDiagnostics.batteryPercent, batteryLevel)
    }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("头环：${state.connection.label}", fontWeight = FontWeight.SemiBold)
            // Progress text of a connection attempt; once connected the state line says it all.
            state.connectionMessage?.takeIf { state.isConnectionBusy || state.connection != EegConnectionState.CONNECTED }
                ?.let { Text(it, color = MaterialTheme.colorScheme.secondary) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One button serves both directions. Only its label follows connected, so
                // onConnect itself must choose between connecting and disconnecting.
                Button(onClick = onConnect, enabled = !state.isConnectionBusy) {
                    Text(if (connected) "断开" else "连接头环")
                }
                // The picker is offered only while the device is disconnected and no attempt is
                // busy.
                OutlinedButton(onClick = onOpenDevicePicker, enabled = !connected && !state.isConnectionBusy) {
                    Text("选择设备")
                }
            }
            // isWorn is a nullable Boolean, and null shows unknown.
            val wear = when (state.isWorn) {
                true -> "已佩戴"
                false -> "未佩戴"
                null -> "未知"
            }
            // A poorSignal at or below VALID_SIGNAL_MAX reads as good and anything above as poor,
            // with the raw value shown either way. Having no sample yet gives no data.
            val signal = state.latestSample?.poorSignal?.let { if (it <= SignalInterpreter.VALID_SIGNAL_MAX) "良好（$it）" else "较差（$it）" } ?: "无数据"
            // The filled blocks come first and then the empty ones, together LEVEL_COUNT blocks.
            // With a LEVEL_COUNT of 5, a level of 3 gives ▮▮▮▯▯.
            val battery = batteryLevel?.let { "▮".repeat(it) + "▯".repeat(BatteryLevelDisplay.LEVEL_COUNT - it) } ?: "未知"
            Text("佩戴：$wear　信号：$signal　电量：$battery")
            // These three lines appear only after the first sample. Alpha and beta are shown as
            // the sums of their low and high bands.
            state.latestSample?.let { sample ->
                Text("专注 ${sample.attention}　放松 ${sample.meditation}　δ ${sample.bands.delta}　θ ${sample.bands.theta}　α ${sample.bands.lowAlpha + sample.bands.highAlpha}　β ${sample.bands.lowBeta + sample.bands.highBeta}")
                Text("脑电状态：${state.brainState.label}")
                Text("睡眠评估：${state.sleepAssessment.state.label}，评分 ${state.sleepAssessment.sleepScore}，推荐 ${state.sleepAssessment.audioProfile.label}")
            }
        }
    }
}

/**
 * The when covers every state with no else, so a new EegConnectionState entry must get a label
 * here before this compiles.
 */
private val EegConnectionState.label: String
    get() = when (this) {
        EegConnectionState.DISCONNECTED -> "未连接"
        EegConnectionState.CONNECTING -> "连接中"
        EegConnectionState.CONNECTED -> "已连接"
        EegConnectionState.RECONNECTING -> "重新连接中"
        EegConnectionState.BLUETOOTH_UNAVAILABLE -> "手机不支持蓝牙"
        EegConnectionState.BLUETOOTH_OFF -> "蓝牙未开启"
        EegConnectionState.PERMISSION_REQUIRED -> "需要附近设备权限"
        EegConnectionState.NO_BLE_DEVICES -> "未发现设备"
        EegConnectionState.CONFIGURATION_REQUIRED -> "需要选择设备"
        EegConnectionState.ERROR -> "连接出错"
    }
