/*
 * Pairs a session id with its stored byte count, mapped from a totalBytes column.
 */
package com.jalromex.eegdream.data

import androidx.room.ColumnInfo

data class WaveformSessionStorage(
    val sessionId: String,
    @ColumnInfo(name = "totalBytes") val storedBytes: Long
)
