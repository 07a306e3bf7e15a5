/*
 * Declares the Room database at schema version 7 over sessions, the profile and waveform chunks,
 * and opens it once per process. get() uses double-checked locking on a volatile field, so
 * concurrent first calls build a single instance from the application context. Upgrades from
 * versions 1 to 6 run the registered migrations in order. Most steps add columns with defaults so
 * old rows stay valid; 4 to 5 drops the dreams table, and 6 to 7 moves waveform samples out of
 * each session row into their own chunk table.
 */
package com.jalromex.eegdream.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [
        SessionEntity::class,
        ProfileEntity::class,
        WaveformChunkEntity::class,
    ],
    version = 7,
    exportSchema = false,
)
abstract class DreamDatabase : RoomDatabase() {
    abstract fun appDao(): AppDao

    companion object {
        @Volatile
        private var instance: DreamDatabase? = null

        /**
         * Existing rows get empty JSON arrays in the new list columns.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE sessions ADD COLUMN betaWavePointsJson TEXT NOT NULL DEFAULT '[]'")
                db.execSQL("ALTER TABLE sessions ADD COLUMN activitySegmentsJson TEXT NOT NULL DEFAULT '[]'")
            }
        }
        /**
         * Alters the dreams table, which the 4 to 5 step later drops.
         */
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE dreams ADD COLUMN generationSource TEXT NOT NULL DEFAULT 'UNKNOWN'")
                db.execSQL("ALTER TABLE dreams ADD COLUMN fallbackReason TEXT")
            }
        }
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE sessions ADD COLUMN nightmareEventsJson TEXT NOT NULL DEFAULT '[]'")
            }
        }
        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("DROP TABLE IF EXISTS dreams")
            }
        }
        private val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The waveform start may be null, and existing rows default to 50 Hz and an empty
                // blob.
                db.execSQL("ALTER TABLE sessions ADD COLUMN eegWaveformStartUtcMillis INTEGER")
                db.execSQL("ALTER TABLE sessions ADD COLUMN eegWaveformSampleRateHz INTEGER NOT NULL DEFAULT 50")
                db.execSQL("ALTER TABLE sessions ADD COLUMN eegWaveformBlob BLOB NOT NULL DEFAULT X''")
            }
        }

        // Moves the inline waveform blob into separate chunk rows and rebuilds the sessions table.
        internal val MIGRATION_6_7: Migration = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // A staging table without a foreign key holds the chunks cut from the old blob
                // while the sessions table is dropped and rebuilt.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS waveform_chunks_legacy (\n" +
                        "    sessionId TEXT NOT NULL,\n" +
                        "    chunkIndex INTEGER NOT NULL,\n" +
                        "    startUtcMillis INTEGER NOT NULL,\n" +
                        "    sampleRateHz INTEGER NOT NULL,\n" +
                        "    samplesBlob BLOB NOT NULL,\n" +
                        "    PRIMARY KEY(sessionId, chunkIndex)\n" +
                        ")"
                )
                // Splits each non-empty blob into 30000-byte pieces. byteOffset is 1-based for
                // substr, and a new piece is produced only while the next offset stays within the
                // blob. A 70000-byte blob gives offsets 1, 30001 and 60001, and the last piece is
                // 10000 bytes; a 60000-byte blob gives two pieces. Each piece starts 300000 ms
                // after the previous one, counted from the waveform start or, when that is null,
                // from the session start.
                db.execSQL(
                    "WITH RECURSIVE chunk_index(sessionId, chunkIndex, byteOffset, totalBytes) AS (\n" +
                        "    SELECT id, 0, 1, length(eegWaveformBlob)\n" +
                        "    FROM sessions\n" +
                        "    WHERE length(eegWaveformBlob) > 0\n" +
                        "    UNION ALL\n" +
                        "    SELECT sessionId, chunkIndex + 1, byteOffset + 30000, totalBytes\n" +
                        "    FROM chunk_index\n" +
                        "    WHERE byteOffset + 30000 <= totalBytes\n" +
                        ")\n" +
                        "INSERT INTO waveform_chunks_legacy(sessionId, chunkIndex, startUtcMillis, sampleRateHz, samplesBlob)\n" +
                        "SELECT\n" +
                        "    chunk_index.sessionId,\n" +
                        "    chunk_index.chunkIndex,\n" +
                        "    COALESCE(sessions.eegWaveformStartUtcMillis, sessions.startUtcMillis) + chunk_index.chunkIndex * 300000,\n" +
                        "    sessions.eegWaveformSampleRateHz,\n" +
                        "    substr(sessions.eegWaveformBlob, chunk_index.byteOffset, 30000)\n" +
                        "FROM chunk_index\n" +
                        "JOIN sessions ON sessions.id = chunk_index.sessionId"
                )
                // The rebuilt table keeps every column except the three inline waveform columns
                // and adds isComplete.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS sessions_new (\n" +
                        "    id TEXT NOT NULL PRIMARY KEY,\n" +
                        "    startUtcMillis INTEGER NOT NULL,\n" +
                        "    endUtcMillis INTEGER NOT NULL,\n" +
                        "    durationSeconds INTEGER NOT NULL,\n" +
                        "    averageAttention INTEGER NOT NULL,\n" +
                        "    averageMeditation INTEGER NOT NULL,\n" +
                        "    validSampleCount INTEGER NOT NULL,\n" +
                        "    poorSignalSampleCount INTEGER NOT NULL,\n" +
                        "    dominantState TEXT NOT NULL,\n" +
                        "    betaWavePointsJson TEXT NOT NULL,\n" +
                        "    activitySegmentsJson TEXT NOT NULL,\n" +
                        "    nightmareEventsJson TEXT NOT NULL,\n" +
                        "    isComplete INTEGER NOT NULL DEFAULT 1\n" +
                        ")"
                )
                // Every migrated session is marked complete, and a betaWavePointsJson longer than
                // 262144 characters is replaced by an empty array.
                db.execSQL(
                    "INSERT INTO sessions_new(\n" +
                        "    id, startUtcMillis, endUtcMillis, durationSeconds,\n" +
                        "    averageAttention, averageMeditation, validSampleCount,\n" +
                        "    poorSignalSampleCount, dominantState, betaWavePointsJson,\n" +
                        "    activitySegmentsJson, nightmareEventsJson, isComplete\n" +
                        ")\n" +
                        "SELECT\n" +
                        "    id, startUtcMillis, endUtcMillis, durationSeconds,\n" +
                        "    averageAttention, averageMeditation, validSampleCount,\n" +
                        "    poorSignalSampleCount, dominantState,\n" +
                        "    CASE WHEN length(betaWavePointsJson) > 262144 THEN '[]' ELSE betaWavePointsJson END,\n" +
                        "    activitySegmentsJson, nightmareEventsJson, 1\n" +
                        "FROM sessions"
                )
                // Dropping and renaming must come before the chunk table is created, because that
                // table's foreign key has to name the rebuilt sessions table.
                db.execSQL("DROP TABLE sessions")
                db.execSQL("ALTER TABLE sessions_new RENAME TO sessions")
                // With this foreign key, deleting a session also removes its chunks.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS waveform_chunks (\n" +
                        "    sessionId TEXT NOT NULL,\n" +
                        "    chunkIndex INTEGER NOT NULL,\n" +
                        "    startUtcMillis INTEGER NOT NULL,\n" +
                        "    sampleRateHz INTEGER NOT NULL,\n" +
                        "    samplesBlob BLOB NOT NULL,\n" +
                        "    PRIMARY KEY(sessionId, chunkIndex),\n" +
                        "    FOREIGN KEY(sessionId) REFERENCES sessions(id) ON UPDATE NO ACTION ON DELETE CASCADE\n" +
                        ")"
                )
                // Indexes sessionId for the per-session chunk queries and for the cascade.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_waveform_chunks_sessionId ON waveform_chunks(sessionId)")
                db.execSQL(
                    "INSERT INTO waveform_chunks(sessionId, chunkIndex, startUtcMillis, sampleRateHz, samplesBlob)\n" +
                        "SELECT sessionId, chunkIndex, startUtcMillis, sampleRateHz, samplesBlob\n" +
                        "FROM waveform_chunks_legacy"
                )
                // The staging table is dropped once its rows have been copied.
                db.execSQL("DROP TABLE waveform_chunks_legacy")
            }
        }

        /**
         * Returns the cached instance without locking once it exists; the second null check inside
         * the lock stops two threads from each building one. Every migration step must stay
         * registered so a database at any older version can be upgraded to 7.
         */
        fun get(context: Context): DreamDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(
                context.applicationContext,
                DreamDatabase::class.java,
                "dream-eeg.db",
            )
                .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6, MIGRATION_6_7)
                .build()
                .also { instance = it }
        }
    }
}
