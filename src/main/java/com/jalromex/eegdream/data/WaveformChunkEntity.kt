/*
 * Stores a session's waveform as numbered chunks, each row carrying a binary sample blob.
 */
package com.jalromex.eegdream.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index

/**
 * The composite key allows one row per chunk index within a session, and the cascade removes a
 * session's chunks when it is deleted.
 */
@Entity(
    tableName = "waveform_chunks",
    primaryKeys = ["sessionId", "chunkIndex"],
    foreignKeys = [
        ForeignKey(
            entity = SessionEntity::class,
            parentColumns = ["id"],
            childColumns = ["sessionId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index("sessionId")],
)
data class WaveformChunkEntity(
    val sessionId: String,
    val chunkIndex: Int,
    val startUtcMillis: Long,
    val sampleRateHz: Int,
    val samplesBlob: ByteArray
)
