package com.jalromex.eegdream.data

import com.jalromex.eegdream.domain.EegWaveformChunk
import com.jalromex.eegdream.domain.RecordedEegWaveform
import com.jalromex.eegdream.domain.SessionSummary
import kotlinx.coroutines.flow.Flow

/**
 * This holds sessions, waveform chunks and the nickname. Every member except the two flows
 * suspends, so callers must run inside a coroutine.
 */
interface DreamRepository {
    val sessions: Flow<List<SessionSummary>>
    val nickname: Flow<String?>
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
    suspend fun setNickname(value: String?)
    suspend fun clearAll()
}
