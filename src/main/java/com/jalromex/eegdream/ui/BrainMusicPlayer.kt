/*
 * Plays a generated brain-music file inside Compose. One MediaPlayer is created per uri and
 * released when it leaves composition or the uri changes. A button flips the player and a playing
 * flag together, and a coroutine polls the position every half second while that flag is set.
 * formatMediaDuration turns milliseconds into the clock text used here and by the other screens.
 */
package com.jalromex.eegdream.ui

import android.media.MediaPlayer
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/** Plays and pauses the brain-music WAV at [uri], showing where it is. */
@Composable
fun BrainMusicPlayer(uri: Uri) {
    val context = LocalContext.current
    // MediaPlayer.create returns null when the file cannot be opened.
    val player = remember(uri) { MediaPlayer.create(context, uri) }
    // This is keyed on uri as well, so a new file starts paused at 0:00 instead of inheriting the
    // old flag and position.
    var playing by remember(uri) { mutableStateOf(false) }
    var positionMillis by remember(uri) { mutableLongStateOf(0L) }
    // The effect is keyed on the player, so a uri change releases the old player. The completion
    // listener clears the flag, which resets the button label and stops the polling loop.
    DisposableEffect(player) {
        player?.setOnCompletionListener { playing = false }
        onDispose { player?.release() }
    }
    // The effect restarts whenever playing changes. Pausing cancels the loop, and resuming reads
    // the position at once and then every 500 ms.
    LaunchedEffect(player, playing) {
        while (playing && player != null) {
            positionMillis = player.currentPosition.toLong()
            delay(500)
        }
    }
    // The effects are declared before this early return, so they keep the same composition slots
    // whether or not the player opened.
    if (player == null) {
        Text("无法播放这段脑波音乐")
        return
    }
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Button(onClick = {
            if (playing) player.pause() else player.start()
            playing = !playing
        }) { Text(if (playing) "暂停" else "播放") }
        Text("${formatMediaDuration(positionMillis)} / ${formatMediaDuration(player.duration.toLong())}")
    }
}

/** 65,000 ms gives "1:05"; an hour or more gives "1:02:05". */
fun formatMediaDuration(millis: Long): String {
    // Integer division drops the partial second, so 3,599,999 ms is 3,599 s and stays under the
    // hour format as "59:59".
    val seconds = millis / 1_000L
    return if (seconds >= 3_600L) {
        "%d:%02d:%02d".format(seconds / 3_600L, seconds / 60L % 60L, seconds % 60L)
    } else {
        "%d:%02d".format(seconds / 60L, seconds % 60L)
    }
}
