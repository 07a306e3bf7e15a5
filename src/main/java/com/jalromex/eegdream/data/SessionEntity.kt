/*
 * Defines the Room row for one recorded session, holding its timing, attention and meditation
 * averages, sample counts, dominant state, and JSON-encoded series.
 */
package com.jalromex.eegdream.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Kotlin defaults cover object construction, while the column default of 1 makes SQL inserts that
 * omit isComplete store true.
 */
@Entity(tableName = "sessions")
data class SessionEntity(
    @PrimaryKey val id: String,
    val startUtcMillis: Long,
    val endUtcMillis: Long,
    val durationSeconds: Long,
    val averageAttention: Int,
    val averageMeditation: Int,
    val validSampleCount: Int,
    val poorSignalSampleCount: Int,
    val dominantState: String,
    val betaWavePointsJson: String = "[]",
    val activitySegmentsJson: String = "[]",
    val nightmareEventsJson: String = "[]",
    @ColumnInfo(defaultValue = "1") val isComplete: Boolean = true
)
