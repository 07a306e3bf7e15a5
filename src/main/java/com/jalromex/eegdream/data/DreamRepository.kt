/*
 * Defines the repository contract for sessions, recorded waveforms and the nickname, plus
 * conversions between Room entities and domain models. A session's lists of beta points, activity
 * segments and nightmare events are stored as JSON text columns, and decoding never throws: a bad
 * value yields an empty list or a default. Waveform samples are stored as little-endian 16-bit
 * bytes in chunk rows, and toRecordedWaveform joins chunks in index order into one waveform,
 * optionally cut to a time window.
 */
package com.jalromex.eegdream.data

import com.jalromex.eegdream.domain.BetaWavePoint
import com.jalromex.eegdream.domain.BrainActivitySegment
import com.jalromex.eegdream.domain.BrainState
import com.jalromex.eegdream.domain.EegWaveformChunk
import com.jalromex.eegdream.domain.NightmareEvent
import com.jalromex.eegdream.domain.RecordedEegWaveform
import com.jalromex.eegdream.domain.SessionSummary
import kotlinx.coroutines.flow.Flow
import org.json.JSONArray
import org.json.JSONObject
import java.nio.ByteBuffer
import java.nio.ByteOrder

interface DreamRepository {
    val sessions: Flow<List<SessionSummary>>
    val nickname: Flow<String>
    suspend fun saveSession(summary: SessionSummary)
    suspend fun beginSession(id: String, startUtcMillis: Long)
    suspend fun recoverIncompleteSessions()
    suspend fun checkpointSession(summary: SessionSummary)
    suspend fun saveWaveformChunk(chunk: EegWaveformChunk)
    suspend fun loadSession(id: String): SessionSummary?
    suspend fun waveformPageCount(id: String): Int
    suspend fun loadWaveformPage(id: String, pageIndex: Int): RecordedEegWaveform?
    suspend fun deleteSession(id: String)
    suspend fun enforceStoragePolicy()
    suspend fun setNickname(value: String)
    suspend fun clearAll()
}

/**
 * An unknown dominantState name falls back to AWAKE, and a waveform is attached only when the
 * caller passes one.
 */
internal fun SessionEntity.toDomain(eegWaveform: RecordedEegWaveform? = null): SessionSummary =
    SessionSummary(
        id = id,
        startUtcMillis = startUtcMillis,
        endUtcMillis = endUtcMillis,
        durationSeconds = durationSeconds,
        averageAttention = averageAttention,
        averageMeditation = averageMeditation,
        validSampleCount = validSampleCount,
        poorSignalSampleCount = poorSignalSampleCount,
        dominantState = runCatching { BrainState.valueOf(dominantState) }.getOrDefault(BrainState.AWAKE),
        betaWavePoints = betaWavePointsJson.toBetaWavePoints(),
        activitySegments = activitySegmentsJson.toActivitySegments(),
        nightmareEvents = nightmareEventsJson.toNightmareEvents(),
        eegWaveform = eegWaveform,
    )

/**
 * The caller chooses isComplete. The eegWaveform field is not copied here, because samples are
 * stored separately as chunk rows.
 */
fun SessionSummary.toEntity(isComplete: Boolean): SessionEntity =
    SessionEntity(
        id = id,
        startUtcMillis = startUtcMillis,
        endUtcMillis = endUtcMillis,
        durationSeconds = durationSeconds,
        averageAttention = averageAttention,
        averageMeditation = averageMeditation,
        validSampleCount = validSampleCount,
        poorSignalSampleCount = poorSignalSampleCount,
        dominantState = dominantState.name,
        betaWavePointsJson = betaWavePoints.toBetaWavePointsJson(),
        activitySegmentsJson = activitySegments.toActivitySegmentsJson(),
        nightmareEventsJson = nightmareEvents.toNightmareEventsJson(),
        isComplete = isComplete,
    )

/**
 * Null and empty both give an empty array. Each sample takes two bytes with the low byte first, so
 * 0x0102 is stored as 02 01.
 */
fun ShortArray?.toByteArray(): ByteArray {
    if (this == null || isEmpty()) return ByteArray(0)
    val buffer = ByteBuffer.allocate(size * Short.SIZE_BYTES).order(ByteOrder.LITTLE_ENDIAN)
    forEach { sample -> buffer.putShort(sample) }
    return buffer.array()
}

private fun ByteArray.toShortArray(): ShortArray {
    // A trailing odd byte is ignored, and a blob shorter than two bytes gives no samples.
    if (size < Short.SIZE_BYTES) return ShortArray(0)
    val buffer = ByteBuffer.wrap(this).order(ByteOrder.LITTLE_ENDIAN)
    val samples = ShortArray(size / Short.SIZE_BYTES)
    samples.indices.forEach { index -> samples[index] = buffer.short }
    return samples
}

fun List<WaveformChunkEntity>.toRecordedWaveform(
    rangeStartUtcMillis: Long? = null,
    rangeEndUtcMillis: Long? = null,
): RecordedEegWaveform? {
    if (isEmpty()) return null
    val ordered = sortedBy { it.chunkIndex }
    // The sample rate comes from the lowest-index chunk only, floored at 1 to avoid dividing by
    // zero.
    val sampleRateHz = ordered.first().sampleRateHz.coerceAtLeast(1)
    val samples = ordered
        .map { chunk ->
            val chunkSamples = chunk.samplesBlob.toShortArray()
            // Trimming applies only when both bounds are given; if either is null, every chunk is
            // kept whole.
            if (rangeStartUtcMillis == null || rangeEndUtcMillis == null) {
                chunkSamples
            } else {
                // Trim the chunk to the samples that fall inside the requested time range.
                val startOffset = (rangeStartUtcMillis - chunk.startUtcMillis)
                    .coerceAtLeast(0L)
                    .times(sampleRateHz)
                    .div(1000L)
                    .toInt()
                    .coerceAtMost(chunkSamples.size)
                // Samples past the range end are cut from the tail, and endOffset never falls
                // below startOffset. At 50 Hz, a 15000-sample chunk starting at 0 with a range of
                // 60000 to 120000 ms gives startOffset 3000 and an excess of 180000 ms, or 9000
                // samples. endOffset is then 6000, so 3000 samples remain.
                val endOffset = (
                    chunkSamples.size - (
                        (chunk.startUtcMillis + chunkSamples.size * 1000L / sampleRateHz - rangeEndUtcMillis)
                            .coerceAtLeast(0L)
                            .times(sampleRateHz)
                            .div(1000L)
                        )
                        .toInt()
                    )
                    .coerceIn(startOffset, chunkSamples.size)
                chunkSamples.copyOfRange(startOffset, endOffset)
            }
        }
        .filter { it.isNotEmpty() }
        .let { chunks ->
            val mergedSamples = ShortArray(chunks.sumOf { it.size })
            var offset = 0
            chunks.forEach { chunkSamples ->
                chunkSamples.copyInto(mergedSamples, destinationOffset = offset)
                offset += chunkSamples.size
            }
            mergedSamples
        }
    if (samples.isEmpty()) return null
    // The start time is the later of the first chunk's start and the range start; with no range
    // start, Long.MIN_VALUE lets the chunk start win.
    return RecordedEegWaveform(
        startUtcMillis = maxOf(ordered.first().startUtcMillis, rangeStartUtcMillis ?: Long.MIN_VALUE),
        sampleRateHz = sampleRateHz,
        samplesDeciMicrovolts = samples,
    ).takeIf { it.sampleCount > 0 }
}

/**
 * Writes one object per point, with its timestamp and amplitude.
 */
private fun List<BetaWavePoint>.toBetaWavePointsJson(): String =
    JSONArray().apply {
        this@toBetaWavePointsJson.forEach { point ->
            put(
                JSONObject()
                    .put("timestampUtcMillis", point.timestampUtcMillis)
                    .put("amplitude", point.amplitude),
            )
        }
    }.toString()

/**
 * Missing keys read as 0. A string that is not an array, or any element that is not an object,
 * makes the whole list empty.
 */
private fun String.toBetaWavePoints(): List<BetaWavePoint> =
    runCatching {
        val jsonArray = JSONArray(this)
        List(jsonArray.length()) { index ->
            val json = jsonArray.getJSONObject(index)
            BetaWavePoint(
                timestampUtcMillis = json.optLong("timestampUtcMillis"),
                amplitude = json.optInt("amplitude"),
            )
        }
    }.getOrDefault(emptyList())

private fun List<BrainActivitySegment>.toActivitySegmentsJson(): String =
    JSONArray().apply {
        this@toActivitySegmentsJson.forEach { segment ->
            put(
                JSONObject()
                    .put("index", segment.index)
                    .put("startUtcMillis", segment.startUtcMillis)
                    .put("endUtcMillis", segment.endUtcMillis)
                    .put("averageBeta", segment.averageBeta)
                    .put("peakBeta", segment.peakBeta)
                    .put("validSampleCount", segment.validSampleCount)
                    .put("text", segment.text),
            )
        }
    }.toString()

/**
 * A missing index falls back to the element's position in the array, and missing text reads as an
 * empty string.
 */
private fun String.toActivitySegments(): List<BrainActivitySegment> =
    runCatching {
        val jsonArray = JSONArray(this)
        List(jsonArray.length()) { index ->
            val json = jsonArray.getJSONObject(index)
            BrainActivitySegment(
                index = json.optInt("index", index),
                startUtcMillis = json.optLong("startUtcMillis"),
                endUtcMillis = json.optLong("endUtcMillis"),
                averageBeta = json.optInt("averageBeta"),
                peakBeta = json.optInt("peakBeta"),
                validSampleCount = json.optInt("validSampleCount"),
                text = json.optString("text"),
            )
        }
    }.getOrDefault(emptyList())

/**
 * Writes each event's start and end times, risk score and reason.
 */
private fun List<NightmareEvent>.toNightmareEventsJson(): String =
    JSONArray().apply {
        this@toNightmareEventsJson.forEach { event ->
            put(
                JSONObject()
                    .put("startUtcMillis", event.startUtcMillis)
                    .put("endUtcMillis", event.endUtcMillis)
                    .put("riskScore", event.riskScore)
                    .put("reason", event.reason),
            )
        }
    }.toString()

/**
 * Missing numbers read as 0 and a missing reason as an empty string; any parse failure gives an
 * empty list.
 */
private fun String.toNightmareEvents(): List<NightmareEvent> =
    runCatching {
        val jsonArray = JSONArray(this)
        List(jsonArray.length()) { index ->
            val json = jsonArray.getJSONObject(index)
            NightmareEvent(
                startUtcMillis = json.optLong("startUtcMillis"),
                endUtcMillis = json.optLong("endUtcMillis"),
                riskScore = json.optInt("riskScore"),
                reason = json.optString("reason"),
            )
        }
    }.getOrDefault(emptyList())
