/*
 * Implements the home section as one of three views picked from homeExperience and
 * activeExperience: the menu of start actions, the sleep-aid player with its journey stage, or
 * brain-music collection and generation. Every button calls AppViewModel. The view switches only
 * when the view model changes those two fields, and the menu is the fallback whenever they differ.
 * CollectionPanel shows the running session in whichever view started it, each view passing its
 * own stop action. formatTime and localDate turn UTC millis into the phone's local clock time and
 * day, and the diary uses them too.
 */
package com.jalromex.eegdream.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jalromex.eegdream.R
import com.jalromex.eegdream.domain.SessionPhase
import com.jalromex.eegdream.domain.SessionSummary
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.roundToInt

/**
 * The experience menu, or the experience the user started: sleep aid, brain music, or a plain
 * collection while it runs.
 */
@Composable
fun HomeScreen(
    state: AppUiState,
    viewModel: AppViewModel,
    onSessionSelected: (SessionSummary) -> Unit? = HomeScreenSessionSelected,
) {
    // An experience is shown while it is both chosen and active; returnHome leaves it for the menu.
    when (state.homeExperience.takeIf { it == state.activeExperience } ?: HomeExperience.MENU) {
        HomeExperience.MENU -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Image(
                painter = painterResource(R.drawable.sleep_mask_hero),
                contentDescription = "脑电眼罩",
                modifier = Modifier.fillMaxWidth().height(180.dp),
                contentScale = ContentScale.Crop,
            )
            Button(onClick = viewModel::startSleepAidExperience, modifier = Modifier.fillMaxWidth()) { Text("开始助眠") }
            Button(onClick = viewModel::startBrainMusicExperience, modifier = Modifier.fillMaxWidth()) { Text("开始脑波音乐") }
            OutlinedButton(onClick = viewModel::startSession, modifier = Modifier.fillMaxWidth()) { Text("开始采集") }
            // A collection started from the menu shows its panel under the buttons while it runs.
            if (state.sessionPhase == SessionPhase.RUNNING) CollectionPanel(state, "停止采集", viewModel::stopSession)
        }

        HomeExperience.SLEEP_AID -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("助眠音乐", style = MaterialTheme.typography.titleLarge)
            // Both values are seconds converted to milliseconds, so 754 s elapsed shows 12:34
            // against the MAX_AUDIO_PLAY_SECONDS cap.
            Text(
                "已播放 ${formatMediaDuration(state.adaptiveAudioElapsedSeconds * 1_000L)} / " +
                    formatMediaDuration(AppViewModel.MAX_AUDIO_PLAY_SECONDS * 1_000L),
            )
            Text("阶段：${state.sleepJourney.stage.label}", fontWeight = FontWeight.SemiBold)
            Text(state.sleepJourney.message, color = MaterialTheme.colorScheme.secondary)
            if (state.speakerModeActive) Text("正在通过手机扬声器播放")
            if (state.audio.isActive) {
                Button(onClick = viewModel::toggleAudio) { Text(if (state.audio.isPaused) "继续" else "暂停") }
                // volume is a fraction, so 0.35 shows 35%.
                Text("音量 ${(state.audio.volume * 100).roundToInt()}%")
                // The slider tops out at AUDIO_MAX_VOLUME, and every drag change calls setVolume
                // directly.
                Slider(value = state.audio.volume, onValueChange = viewModel::setVolume, valueRange = 0f..AppViewModel.AUDIO_MAX_VOLUME)
            }
            // During a running collection its panel replaces the audio buttons, and stopping goes
            // through finishExperienceCollection rather than stopSession.
            if (state.sessionPhase == SessionPhase.RUNNING) {
                CollectionPanel(state, "停止采集", viewModel::finishExperienceCollection)
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = viewModel::finishSleepAudioAndStartCollection) { Text("结束助眠并开始采集") }
                    if (state.audio.isActive) {
                        OutlinedButton(onClick = viewModel::stopAudio) { Text("停止") }
                    } else {
                        OutlinedButton(onClick = viewModel::startAudio) { Text("播放") }
                    }
                }
            }
            // returnHome ends the experience: the music is stopped first.
            if (!state.audio.isActive) OutlinedButton(onClick = viewModel::returnHome) { Text("返回菜单") }
        }

        HomeExperience.BRAIN_MUSIC -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("脑波音乐", style = MaterialTheme.typography.titleLarge)
            if (state.sessionPhase == SessionPhase.RUNNING) {
                // Finishing here goes through finishBrainMusicCollection. Afterwards
                // completedBrainMusicSession, when set, links to the diary through
                // onSessionSelected.
                CollectionPanel(state, "完成采集", viewModel::finishBrainMusicCollection)
            } else {
                state.completedBrainMusicSession?.let { summary ->
                    Text(
                        "本次采集 ${formatTime(summary.startUtcMillis)}，时长 ${formatMediaDuration(summary.durationSeconds * 1_000L)}",
                        modifier = Modifier.clickable { onSessionSelected(summary) },
                    )
                }
                // Generate is shown whenever no collection is running, whether or not a completed
                // session exists.
                Button(onClick = viewModel::generateCompletedBrainMusic) { Text("生成音乐") }
            }
            // Unlike in the sleep-aid view, this menu button is always shown, even during a
            // collection.
            OutlinedButton(onClick = viewModel::returnHome) { Text("返回菜单") }
        }
    }
}

/** A running collection: its time, brain state and suspected nightmares, with its stop control. */
@Composable
private fun CollectionPanel(state: AppUiState, stopLabel: String, onStop: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // An elapsedSeconds of 125 shows as 2:05.
        Text("正在采集 ${formatMediaDuration(state.elapsedSeconds * 1_000L)}", fontWeight = FontWeight.SemiBold)
        Text("脑电状态：${state.brainState.label}")
        Text("可能做梦时段：${state.dreamWindows.size} 个")
        Text("疑似噩梦：${state.nightmareEvents.size} 次")
        // Each suspected nightmare gets its own line with its local start time, risk score and
        // reason.
        state.nightmareEvents.forEach { event ->
            Text("${formatTime(event.startUtcMillis)} 风险 ${event.riskScore}：${event.reason}", color = MaterialTheme.colorScheme.tertiary)
        }
        Button(onClick = onStop) { Text(stopLabel) }
    }
}

/**
 * HH is the 24-hour clock, so a 9 p.m. start reads 21:00. The time is taken in the phone's zone at
 * the moment of the call, and a new formatter is built on every call.
 */
internal fun formatTime(utcMillis: Long): String =
    DateTimeFormatter.ofPattern("HH:mm").format(Instant.ofEpochMilli(utcMillis).atZone(ZoneId.systemDefault()))

/** The phone's local day of [utcMillis], the day the diary lists it under. */
internal fun localDate(utcMillis: Long): LocalDate = Instant.ofEpochMilli(utcMillis).atZone(ZoneId.systemDefault()).toLocalDate()
