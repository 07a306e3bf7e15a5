/*
 * Implements the diary section in two modes chosen by selectedSessionId: a day list filtered from
 * all sessions by the phone's local date, or a single session's detail. Navigation, day stepping
 * and waveform paging only call the view model. The view model loads the matching detail and
 * waveform page into AppUiState, and this code just reads those fields. The detail runs
 * SessionSummaryAnalyzer on the loaded detail at each recomposition, and WaveformCanvas draws one
 * stored page as a polyline.
 */
package com.jalromex.eegdream.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jalromex.eegdream.domain.RecordedEegWaveform
import com.jalromex.eegdream.domain.SessionSummaryAnalyzer

/** The sessions of the selected day, or one session's detail with its analysis and waveform. */
@Composable
fun DiaryScreen(state: AppUiState, viewModel: AppViewModel) {
    val sessionId = state.selectedSessionId
    if (sessionId != null) {
        SessionDetail(state, sessionId, viewModel)
        return
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Each button steps one calendar day, and the list below refilters on the new
            // selectedDate.
            TextButton(onClick = { viewModel.selectDate(state.selectedDate.minusDays(1)) }) { Text("前一天") }
            Text(state.selectedDate.toString(), fontWeight = FontWeight.SemiBold)
            TextButton(onClick = { viewModel.selectDate(state.selectedDate.plusDays(1)) }) { Text("后一天") }
        }
        // This uses the same localDate as AppScreen's jump to a session, so a session that starts
        // just after local midnight lists under the new day.
        val daySessions = state.sessions.filter { localDate(it.startUtcMillis) == state.selectedDate }
        // While loading, an empty day shows the reading message instead of the no-records message.
        if (daySessions.isEmpty()) Text(if (state.isLoading) "正在读取记录…" else "这一天没有记录", color = MaterialTheme.colorScheme.outline)
        daySessions.forEach { summary ->
            OutlinedButton(onClick = { viewModel.selectSession(summary.id) }, modifier = Modifier.fillMaxWidth()) {
                // durationSeconds is converted to milliseconds for formatMediaDuration, so 5,400 s
                // shows as 1:30:00.
                Text("${formatTime(summary.startUtcMillis)}　${formatMediaDuration(summary.durationSeconds * 1_000L)}　${summary.dominantState.label}")
            }
        }
        // Clear-all is offered whenever any session exists, not only when the shown day has one.
        if (state.sessions.isNotEmpty()) TextButton(onClick = viewModel::clearAll) { Text("清除全部记录") }
    }
}

@Composable
private fun SessionDetail(state: AppUiState, sessionId: String, viewModel: AppViewModel) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        TextButton(onClick = { viewModel.selectSession(null) }) { Text("返回列表") }
        // The detail can be null, and the waveform area and buttons below still render without it.
        val detail = state.selectedSessionDetail
        if (detail != null) {
            // The analysis is recomputed from the loaded detail on every recomposition rather than
            // cached.
            val analysis = SessionSummaryAnalyzer.analyze(detail)
            Text(analysis.headline, style = MaterialTheme.typography.titleLarge)
            Text(analysis.detail, color = MaterialTheme.colorScheme.secondary)
            analysis.dreamPeriods.forEach { period ->
                Text("${formatTime(period.startUtcMillis)}–${formatTime(period.endUtcMillis)}　${period.text}")
            }
            Text(
                "${formatTime(detail.startUtcMillis)} 起，时长 ${formatMediaDuration(detail.durationSeconds * 1_000L)}，" +
                    "平均专注 ${detail.averageAttention}，平均放松 ${detail.averageMeditation}，疑似噩梦 ${detail.nightmareEvents.size} 次",
            )
        }
        when {
            // Loading is checked first, so while it is true the message shows even if a page is
            // set.
            state.isWaveformPageLoading -> Text("正在读取脑电波形…")
            state.selectedWaveformPage != null -> WaveformCanvas(state.selectedWaveformPage)
            else -> Text("没有保存的脑电波形", color = MaterialTheme.colorScheme.outline)
        }
        // The buttons request the index minus or plus one with no bound check here. The shown
        // number is one-based, so index 0 of 3 pages reads 1 / 3.
        if (state.selectedWaveformPageCount > 0) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = { viewModel.selectWaveformPage(state.selectedWaveformPageIndex - 1) }) { Text("上一页") }
                Text("${state.selectedWaveformPageIndex + 1} / ${state.selectedWaveformPageCount}")
                TextButton(onClick = { viewModel.selectWaveformPage(state.selectedWaveformPageIndex + 1) }) { Text("下一页") }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { detail?.let(viewModel::generateSavedDreamSoundscape) }, enabled = detail != null) { Text("生成脑波音乐") }
            // This deletes the session and then clears the selection, which returns to the day
            // list.
            OutlinedButton(onClick = { viewModel.deleteSession(sessionId); viewModel.selectSession(null) }) { Text("删除记录") }
        }
    }
}

/** One waveform page as a line, scaled to its largest swing. */
@Composable
private fun WaveformCanvas(waveform: RecordedEegWaveform) {
    val color = MaterialTheme.colorScheme.primary
    Canvas(modifier = Modifier.fillMaxWidth().height(160.dp)) {
        // Fewer than two samples cannot form a line, so the canvas stays blank.
        if (waveform.sampleCount < 2) return@Canvas
        // peak is at least 1, so an all-zero page never divides by zero. Samples at plus or minus
        // peak reach the top or bottom edge.
        val peak = waveform.samplesDeciMicrovolts.maxOf { kotlin.math.abs(it.toInt()) }.coerceAtLeast(1)
        val path = Path()
        // One point per pixel column at most, so long pages draw quickly.
        val points = minOf(waveform.sampleCount, size.width.toInt().coerceAtLeast(2))
        for (point in 0 until points) {
            // Points map evenly onto samples, with the last point landing on the last sample. For
            // 1,000 samples drawn as 400 points, point 1 reads index 1*999/399 = 2 and point 399
            // reads index 999.
            val index = point * (waveform.sampleCount - 1) / (points - 1)
            // Zero sits at mid-height and the sign is inverted so positive values rise. A sample
            // of peak/2 lands a quarter of the height from the top.
            val offset = Offset(
                x = size.width * point / (points - 1),
                y = size.height / 2f * (1f - waveform.samplesDeciMicrovolts[index] / peak.toFloat()),
            )
            if (point == 0) path.moveTo(offset.x, offset.y) else path.lineTo(offset.x, offset.y)
        }
        drawPath(path, color, style = Stroke(width = 1.5f))
    }
}
