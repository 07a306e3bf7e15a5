/*
 * Builds a version 6 dream-eeg.db by hand with raw SQLite, then opens it with DreamDatabase.get to
 * check the migration to version 7. The checks cover session fields, the profile nickname, the
 * split of each waveform blob into chunk rows and pages, and the reset of an oversized beta list.
 * The cached database instance is cleared by reflection before and after each test, so the
 * migration runs on this test's file.
 */
package com.jalromex.eegdream.data

import android.content.ContentValues
import android.content.Context
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DreamDatabaseMigrationTest {
    private val app = RuntimeEnvironment.getApplication()

    // DreamDatabase.get keeps one instance per process: other tests may have opened it already.
    @Before
    @After
    fun resetInstance() = setInstance(null)

    @Test
    fun version6DatabaseOpensAsVersion7WithWaveformInChunks() = runBlocking {
        // 65000 bytes of samples at 50 Hz: chunks of 15000, 15000 and 2500 samples.
        val samples = ShortArray(32_500) { (it % 2000 - 1000).toShort() }
        // Uses the same file name that DreamDatabase.get opens, so Room finds this hand-made
        // schema and migrates it.
        app.openOrCreateDatabase("dream-eeg.db", Context.MODE_PRIVATE, null).use { db ->
            db.execSQL(
                "CREATE TABLE sessions (id TEXT NOT NULL PRIMARY KEY, startUtcMillis INTEGER NOT NULL, " +
                    "endUtcMillis INTEGER NOT NULL, durationSeconds INTEGER NOT NULL, " +
                    "averageAttention INTEGER NOT NULL, averageMeditation INTEGER NOT NULL, " +
                    "validSampleCount INTEGER NOT NULL, poorSignalSampleCount INTEGER NOT NULL, " +
                    "dominantState TEXT NOT NULL)",
            )
            // The columns versions 2..6 added, as their migrations add them.
            db.execSQL("ALTER TABLE sessions ADD COLUMN betaWavePointsJson TEXT NOT NULL DEFAULT '[]'")
            db.execSQL("ALTER TABLE sessions ADD COLUMN activitySegmentsJson TEXT NOT NULL DEFAULT '[]'")
            db.execSQL("ALTER TABLE sessions ADD COLUMN nightmareEventsJson TEXT NOT NULL DEFAULT '[]'")
            db.execSQL("ALTER TABLE sessions ADD COLUMN eegWaveformStartUtcMillis INTEGER")
            db.execSQL("ALTER TABLE sessions ADD COLUMN eegWaveformSampleRateHz INTEGER NOT NULL DEFAULT 50")
            db.execSQL("ALTER TABLE sessions ADD COLUMN eegWaveformBlob BLOB NOT NULL DEFAULT X''")
            db.execSQL("CREATE TABLE profile (id INTEGER NOT NULL, nickname TEXT NOT NULL, PRIMARY KEY(id))")
            // The nickname is bound as an argument, and after the migration it must still be read
            // back through the repository.
            db.execSQL("INSERT INTO profile (id, nickname) VALUES (1, ?)", arrayOf("老王"))
            // The night row has 32,500 samples, 650 s at 50 Hz, and the waveform starts 1 s after
            // the session.
            db.insertOrThrow("sessions", null, session("night", 1_000_000L).apply {
                put("betaWavePointsJson", """[{"timestampUtcMillis":1000500,"amplitude":42}]""")
                put("eegWaveformStartUtcMillis", 1_001_000L)
                put("eegWaveformBlob", samples.toByteArray())
            })
            db.insertOrThrow("sessions", null, session("huge", 5_000_000L).apply {
                // A beta list of 131,101 zeros, which the migration is expected to replace with an
                // empty list.
                put("betaWavePointsJson", "[" + "0,".repeat(131_100) + "0]")
            })
            // Setting version 6 makes Room apply its migrations up to 7 when the database is next
            // opened.
            db.version = 6
        }

        val database = DreamDatabase.get(app)
        val repository = RoomDreamRepository(database)
        val dao = database.appDao()

        val night = repository.loadSession("night")!!
        // 1,000,000 + 650,000 from the session helper.
        assertEquals(1_650_000L, night.endUtcMillis)
        assertEquals(42, night.betaWavePoints.single().amplitude)
        assertEquals(7, database.openHelper.readableDatabase.version)
        assertEquals("老王", repository.nickname.first())
        val headers = dao.getWaveformChunkHeaders("night")
        assertEquals(listOf(15_000, 15_000, 2_500), headers.map { it.sampleCount })
        // Each chunk holds 15,000 samples, 300 s at 50 Hz, so chunk starts step by 300,000 ms from
        // 1,001,000.
        assertEquals(listOf(1_001_000L, 1_301_000L, 1_601_000L), headers.map { it.startUtcMillis })
        // All 32,500 samples fit in one page, so reading page 0 gives back the whole original
        // array.
        assertEquals(1, repository.waveformPageCount("night"))
        val page = repository.loadWaveformPage("night", 0)!!
        assertEquals(1_001_000L, page.startUtcMillis)
        assertEquals(50, page.sampleRateHz)
        assertArrayEquals(samples, page.samplesDeciMicrovolts)
        // A session without a waveform gets no chunks, and an oversized beta list is reset.
        assertEquals(0, repository.waveformPageCount("huge"))
        assertEquals("[]", dao.getSession("huge")!!.betaWavePointsJson)
        // Closed here so that the @After reset leaves no open handle behind.
        database.close()
    }

    /**
     * Fills only the version 1 columns. The later columns take their defaults unless the caller
     * adds them.
     */
    private fun session(id: String, start: Long) = ContentValues().apply {
        put("id", id)
        put("startUtcMillis", start)
        put("endUtcMillis", start + 650_000L)
        put("durationSeconds", 650L)
        put("averageAttention", 40)
        put("averageMeditation", 60)
        put("validSampleCount", 600)
        put("poorSignalSampleCount", 50)
        put("dominantState", "RELAXED")
    }

    /** DreamDatabase.get keeps one instance per process; each test starts without it. */
    private fun setInstance(value: DreamDatabase?) =
        DreamDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, value)
}
