/*
 * Declares the Room queries for session rows, the single profile row and the waveform chunks that
 * hold each session's recorded samples. The session list and the profile are exposed as Flows that
 * emit again when their tables change, while the other calls are one-shot suspend functions.
 * Chunks can be read three ways: headers with byte sizes but no blob, only the chunks overlapping
 * a time window, or every chunk of a session in index order.
 */
package com.jalromex.eegdream.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface AppDao {
    /**
     * Newest session first.
     */
    @Query("SELECT * FROM sessions ORDER BY startUtcMillis DESC")
    fun observeSessions(): Flow<List<SessionEntity>>

    @Query("SELECT * FROM sessions WHERE id = :id")
    suspend fun getSession(id: String): SessionEntity?

    @Query("SELECT * FROM sessions WHERE isComplete = 0 ORDER BY startUtcMillis ASC")
    suspend fun getIncompleteSessions(): List<SessionEntity>

    /**
     * Only the row with id 1 is read; the Flow emits null while it is absent.
     */
    @Query("SELECT * FROM profile WHERE id = 1")
    fun observeProfile(): Flow<ProfileEntity?>

    /**
     * Reports each chunk's blob length without loading the blob itself.
     */
    @Query(
        "SELECT sessionId, chunkIndex, startUtcMillis, sampleRateHz, length(samplesBlob) AS storedBytes " +
            "FROM waveform_chunks WHERE sessionId = :sessionId ORDER BY chunkIndex ASC",
    )
    suspend fun getWaveformChunkHeaders(sessionId: String): List<WaveformChunkHeader>

    /**
     * A chunk's end time is bytes * 500 / rate because each sample is two bytes: 30000 bytes at 50
     * Hz end 300000 ms after the chunk's start. The strict comparisons leave out chunks that only
     * touch an edge of the window.
     */
    @Query(
        "SELECT * FROM waveform_chunks " +
            "WHERE sessionId = :sessionId " +
            "AND startUtcMillis < :rangeEndUtcMillis " +
            "AND (startUtcMillis + length(samplesBlob) * 500 / sampleRateHz) > :rangeStartUtcMillis " +
            "ORDER BY startUtcMillis ASC",
    )
    suspend fun getWaveformChunksInRange(
        sessionId: String,
        rangeStartUtcMillis: Long,
        rangeEndUtcMillis: Long,
    ): List<WaveformChunkEntity>

    @Query("SELECT * FROM waveform_chunks WHERE sessionId = :sessionId ORDER BY chunkIndex ASC")
    suspend fun getWaveformChunks(sessionId: String): List<WaveformChunkEntity>

    /**
     * Totals the stored waveform bytes per session, largest first.
     */
    @Query(
        "SELECT sessionId, sum(length(samplesBlob)) AS totalBytes " +
            "FROM waveform_chunks GROUP BY sessionId ORDER BY totalBytes DESC",
    )
    suspend fun getWaveformStorageBySession(): List<WaveformSessionStorage>

    /**
     * A chunk whose (sessionId, chunkIndex) key already exists overwrites the stored one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertWaveformChunk(entity: WaveformChunkEntity)

    /**
     * An update, not a replace: replacing the row would cascade into its waveform chunks.
     */
    @Upsert
    suspend fun upsertSession(entity: SessionEntity)

    /**
     * An existing profile row is replaced, so a new nickname takes its place.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertProfile(entity: ProfileEntity)

    /**
     * Chunks reference sessions with ON DELETE CASCADE, so this also removes every chunk.
     */
    @Query("DELETE FROM sessions")
    suspend fun clearSessions()

    @Query("DELETE FROM waveform_chunks WHERE sessionId = :sessionId")
    suspend fun deleteWaveformChunks(sessionId: String): Int

    @Query("DELETE FROM sessions WHERE id = :id")
    suspend fun deleteSession(id: String): Int

    @Query(
        "UPDATE sessions SET endUtcMillis = :endUtcMillis, " +
            "durationSeconds = :durationSeconds, isComplete = 1 WHERE id = :id",
    )
    /**
     * Sets the end, the duration and isComplete = 1; returns the number of rows changed, which is
     * 0 when no session has this id.
     */
    suspend fun completeRecoveredSession(
        id: String,
        endUtcMillis: Long,
        durationSeconds: Long,
    ): Int
}
