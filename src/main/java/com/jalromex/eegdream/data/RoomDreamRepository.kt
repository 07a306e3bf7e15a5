/*
 * Stores dream sessions, their EEG waveforms and a nickname through the database DAO, converting
 * domain summaries to entities and back. A session is either saved whole, with its waveform split
 * into five-minute chunks, or begun as an incomplete row that checkpoints update while waveform
 * chunks are added one by one. recoverIncompleteSessions later completes or deletes rows left
 * incomplete. Waveform reads are paged in fixed time windows counted from the first chunk header's
 * start. After a full save and after recovery, enforceStoragePolicy trims stored waveform chunks
 * to a byte cap and a session cap.
 */
package com.jalromex.eegdream.data

import com.jalromex.eegdream.domain.EEG_WAVEFORM_PAGE_MILLIS
import com.jalromex.eegdream.domain.EegWaveformChunk
import com.jalromex.eegdream.domain.RecordedEegWaveform
import com.jalromex.eegdream.domain.SessionSummary

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class RoomDreamRepository(
    private val database: DreamDatabase,
    private val maxWaveformStorageBytes: Long = MAX_WAVEFORM_STORAGE_BYTES,
    private val maxWaveformSessions: Int = MAX_WAVEFORM_SESSIONS,
) : DreamRepository {
    private val dao = database.appDao()

    override val sessions: Flow<List<SessionSummary>> = dao.observeSessions().map { entities ->
        entities.map { it.toDomain() }
    }

    /**
     * Falls back to the default name while no profile row exists.
     */
    override val nickname: Flow<String> = dao.observeProfile().map { it?.nickname ?: "追梦者" }

    override suspend fun saveSession(summary: SessionSummary) {
        dao.upsertSession(summary.toEntity(true))
        val waveform = summary.eegWaveform
        if (waveform != null) {
            // Persist the waveform in chunks of five minutes of samples each.
            val samplesPerChunk = waveform.sampleRateHz.coerceAtLeast(1) * 5 * 60
            var firstSample = 0
            var index = 0
            while (firstSample < waveform.sampleCount) {
                // The last chunk may be shorter: 100,000 samples at 256 Hz give chunks 0..76,800
                // and 76,800..100,000.
                val end = minOf(firstSample + samplesPerChunk, waveform.sampleCount)
                val samples = waveform.samplesDeciMicrovolts.copyOfRange(firstSample, end)
                dao.insertWaveformChunk(
                    WaveformChunkEntity(
                        sessionId = summary.id,
                        chunkIndex = index,
                        startUtcMillis = waveform.startUtcMillis + firstSample * 1000L / waveform.sampleRateHz,
                        sampleRateHz = waveform.sampleRateHz,
                        samplesBlob = samples.toByteArray(),
                    ),
                )
                firstSample = end
                index++
            }
        }
        enforceStoragePolicy()
    }

    override suspend fun beginSession(id: String, startUtcMillis: Long) {
        // Writes a placeholder row whose second value equals the start time, with zero counts and
        // "AWAKE", marked incomplete so recovery finds it if the session is never saved.
        dao.upsertSession(
            SessionEntity(
                id,
                startUtcMillis,
                startUtcMillis,
                0L,
                0,
                0,
                0,
                0,
                "AWAKE",
                isComplete = false,
            ),
        )
    }

    override suspend fun checkpointSession(summary: SessionSummary) {
        // Drops the waveform, since chunks arrive separately through saveWaveformChunk, and keeps
        // the row incomplete.
        dao.upsertSession(summary.copy(eegWaveform = null).toEntity(false))
    }

    override suspend fun saveWaveformChunk(chunk: EegWaveformChunk) {
        dao.insertWaveformChunk(
            WaveformChunkEntity(
                sessionId = chunk.sessionId,
                chunkIndex = chunk.index,
                startUtcMillis = chunk.waveform.startUtcMillis,
                sampleRateHz = chunk.waveform.sampleRateHz,
                samplesBlob = chunk.waveform.samplesDeciMicrovolts.toByteArray(),
            ),
        )
    }

    override suspend fun loadSession(id: String): SessionSummary? = dao.getSession(id)?.toDomain()

    override suspend fun waveformPageCount(id: String): Int {
        val headers = dao.getWaveformChunkHeaders(id)
        if (headers.isEmpty()) return 0
        val start = headers.first().startUtcMillis
        // The end is the latest chunk end, and a zero sample rate is treated as 1.
        val end = headers.maxOf { it.startUtcMillis + it.sampleCount * 1000L / it.sampleRateHz.coerceAtLeast(1) }
        // Ceiling division: a span of 2.5 pages gives 3 pages, and an empty span still counts as
        // 1.
        return (((end - start) + EEG_WAVEFORM_PAGE_MILLIS - 1L) / EEG_WAVEFORM_PAGE_MILLIS).toInt().coerceAtLeast(1)
    }

    override suspend fun loadWaveformPage(id: String, pageIndex: Int): RecordedEegWaveform? {
        val headers = dao.getWaveformChunkHeaders(id)
        if (headers.isEmpty()) return null
        // Negative page indexes are clamped to the first page.
        val start = headers.first().startUtcMillis + pageIndex.coerceAtLeast(0) * EEG_WAVEFORM_PAGE_MILLIS
        val end = start + EEG_WAVEFORM_PAGE_MILLIS
        return dao.getWaveformChunksInRange(id, start, end).toRecordedWaveform(start, end)
    }

    override suspend fun recoverIncompleteSessions() {
        dao.getIncompleteSessions().forEach { session ->
            val recoveredEnd = dao.getWaveformChunkHeaders(session.id).maxOfOrNull { header ->
                header.startUtcMillis + header.sampleCount * 1000L / header.sampleRateHz.coerceAtLeast(1)
            }
            // Uses the later of the last chunk's end and the stored end, which counts only if a
            // positive duration was checkpointed.
            val endUtcMillis = listOfNotNull(
                recoveredEnd,
                session.endUtcMillis.takeIf { session.durationSeconds > 0L },
            ).maxOrNull()
            // With no evidence of recorded time after the start, the session row is deleted.
            if (endUtcMillis == null || endUtcMillis <= session.startUtcMillis) {
                dao.deleteSession(session.id)
            } else {
                dao.completeRecoveredSession(
                    id = session.id,
                    endUtcMillis = endUtcMillis,
                    durationSeconds = ((endUtcMillis - session.startUtcMillis) / 1000L).coerceAtLeast(1L),
                )
            }
        }
        enforceStoragePolicy()
    }

    override suspend fun enforceStoragePolicy() {
        var totalBytes = 0L
        var sessionCount = 0
        // Keeps entries in the DAO's order until a cap is hit. An entry that would exceed the byte
        // cap loses its chunks, but later smaller entries can still fit. Session rows themselves
        // stay.
        dao.getWaveformStorageBySession().forEach { entry ->
            if (sessionCount >= maxWaveformSessions || totalBytes + entry.storedBytes > maxWaveformStorageBytes) {
                dao.deleteWaveformChunks(entry.sessionId)
            } else {
                sessionCount += 1
                totalBytes += entry.storedBytes
            }
        }
    }

    override suspend fun deleteSession(id: String) {
        dao.deleteSession(id)
    }

    override suspend fun clearAll() {
        dao.clearSessions()
    }

    override suspend fun setNickname(value: String) {
        // Trims the name and keeps at most 24 characters. A blank result becomes the default name.
        val safeName = value.trim().take(24).ifBlank { "追梦者" }
        dao.insertProfile(ProfileEntity(nickname = safeName))
    }

    private companion object {
        /**
         * The cap is 128 MiB.
         */
        const val MAX_WAVEFORM_STORAGE_BYTES = 128L * 1024L * 1024L
        const val MAX_WAVEFORM_SESSIONS = 60
    }
}
