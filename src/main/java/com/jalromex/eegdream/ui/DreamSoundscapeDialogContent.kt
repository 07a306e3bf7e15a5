/*
 * Shows the body of the brain-wave soundscape dialog from a single DreamSoundscapeUiState passed
 * in at construction, switching on isGenerating. While generating, it shows a headline, a status
 * message, a progress bar with a percentage label and a note that the soundscape is made on the
 * device. Once finished, it shows the approximate duration and save location, a player when an
 * output URI exists, and a close button that calls onDismiss. Content is composable, so it must be
 * called from within a composition.
 */
package com.jalromex.eegdream.ui

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

internal class DreamSoundscapeDialogContent(
    private val state: DreamSoundscapeUiState,
    private val onDismiss: () -> Unit,
) {
    @Composable
    fun Content() {
        Column(
            modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = if (state.isGenerating) "正在生成脑波音乐" else "脑波音乐已完成",
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.headlineSmall,
            )
            if (state.isGenerating) {
                Text(
                    text = state.message.ifBlank { "正在把脑电起伏编排成音乐" },
                    color = MaterialTheme.colorScheme.secondary,
                )
                // The lambda is remembered per state instance, so a new state object gives a fresh
                // lambda. It clamps the progress value, so 1.3 reads as 1.0 and -0.2 as 0.
                val progress = remember(state) {
                    { state.progress.coerceIn(0f, 1f) }
                }
                LinearProgressIndicator(
                    progress = progress,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The label rounds the raw progress times 100, so 0.456 shows as 46%.
                Text(
                    text = "${(state.progress * 100).roundToInt()}%",
                    modifier = Modifier.align(Alignment.End),
                    color = MaterialTheme.colorScheme.secondary,
                )
                Text(
                    text = "声景根据本次脑电变化、睡眠状态和疑似噩梦强度在本机生成。",
                    color = MaterialTheme.colorScheme.outline,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                Text(
                    text = "时长约 ${formatMediaDuration(state.durationMillis)}，已保存到音乐/脑波声景。",
                    color = MaterialTheme.colorScheme.secondary,
                )
                // When outputUri is null, no player is shown; only the duration text and the close
                // button remain.
                state.outputUri?.let { Uri.parse(it) }?.let { uri ->
                    BrainMusicPlayer(uri)
                }
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier.align(Alignment.End),
                ) {
                    Text("关闭")
                }
            }
        }
    }
}
