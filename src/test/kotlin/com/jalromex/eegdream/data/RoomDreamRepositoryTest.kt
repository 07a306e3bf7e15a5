/*
 * Tests RoomDreamRepository against a fresh in-memory DreamDatabase. It covers saving and reading
 * sessions with their waveform split into 5-minute chunks and 30-minute pages, completing or
 * dropping unfinished sessions on recovery, trimming stored waveforms to session and byte limits,
 * and the nickname default. Each test builds its own repository over the shared database and reads
 * chunk headers straight from the DAO.
 */
package com.jalromex.eegdream.data

import androidx.room.Room
import com.jalromex.eegdream.domain.BetaWavePoint
import com.jalromex.eegdream.domain.BrainActivitySegment
import com.jalromex.eegdream.domain.BrainState
import com.jalromex.eegdream.domain.EegWaveformChunk
import com.jalromex.eegdream.domain.NightmareEvent
import com.jalromex.eegdream.domain.RecordedEegWaveform
import com.jalromex.eegdream.domain.SessionSummary
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RoomDreamRepositoryTest {
    /**
     * In memory and built per test instance, so each test starts with empty tables.
     */
    private val database = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), DreamDatabase::class.java).build()
    private val dao = database.appDao()

    @After
    fun close() = database.close()

    @Test
    fun savedSessionReadsBackWithItsWaveformInPages() = runBlocking {
        val repository = RoomDreamRepository(database)
        // 40 minutes at 50 Hz: eight 5-minute chunks, two 30-minute pages.
        val samples = ShortArray(120_000) { (it % 3000 - 1500).toShort() }
        val summary = summary("night", 1_000_000L).copy(
            dominantState = BrainState.DEEP_SLEEP,
            betaWavePoints = listOf(BetaWavePoint(1_000_500L, 42)),
            activitySegments = listOf(BrainActivitySegment(0, 1_000_000L, 1_060_000L, 30, 55, 58, "平稳")),
            nightmareEvents = listOf(NightmareEvent(1_200_000L, 1_230_000L, 77, "心率突升")),
            eegWaveform = RecordedEegWaveform(1_000_000L, 50, samples),
        )
        repository.saveSession(summary)

        // loadSession returns the summary without its waveform; the samples come back only through
        // the page calls.
        assertEquals(summary.copy(eegWaveform = null), repository.loadSession("night"))
        assertEquals(listOf("night"), repository.sessions.first().map { it.id })
        // 120,000 samples at 15,000 per chunk gives 8 chunks.
        assertEquals(8, dao.getWaveformChunkHeaders("night").size)
        assertEquals(2, repository.waveformPageCount("night"))
        val first = repository.loadWaveformPage("night", 0)!!
        assertEquals(1_000_000L, first.startUtcMillis)
        assertArrayEquals(samples.copyOfRange(0, 90_000), first.samplesDeciMicrovolts)
        val second = repository.loadWaveformPage("night", 1)!!
        // 90,000 samples at 50 Hz is 1,800,000 ms, so page 1 starts at 1,000,000 + 1,800,000.
        assertEquals(2_800_000L, second.startUtcMillis)
        assertArrayEquals(samples.copyOfRange(90_000, 120_000), second.samplesDeciMicrovolts)
        // An index past the last page gives null, and an unknown session id has zero pages.
        assertNull(repository.loadWaveformPage("night", 2))
        assertEquals(0, repository.waveformPageCount("missing"))
    }

    @Test
    fun recoveryCompletesCheckpointedSessionsAndDropsEmptyOnes() = runBlocking {
        val repository = RoomDreamRepository(database)
        // Recording: a chunk of 10 s, then a checkpoint at 5 s (which must keep the chunk).
        repository.beginSession("chunks", 1_000_000L)
        // 500 samples at 50 Hz is 10 s of waveform.
        repository.saveWaveformChunk(EegWaveformChunk("chunks", 0, RecordedEegWaveform(1_000_000L, 50, ShortArray(500))))
        repository.checkpointSession(summary("chunks", 1_000_000L, durationSeconds = 5L))
        // Only a checkpoint of 60 s, no chunks.
        repository.checkpointSession(summary("checkpoint", 2_000_000L, durationSeconds = 60L))
        // Begun and never checkpointed nor chunked.
        repository.beginSession("empty", 3_000_000L)

        repository.recoverIncompleteSessions()

        // After recovery no session is left incomplete.
        assertTrue(dao.getIncompleteSessions().isEmpty())
        val chunks = repository.loadSession("chunks")!!
        // The end comes from the 10 s chunk and not from the 5 s checkpoint: 1,000,000 + 10,000.
        assertEquals(1_010_000L, chunks.endUtcMillis)
        assertEquals(10L, chunks.durationSeconds)
        assertEquals(1, repository.waveformPageCount("chunks"))
        // A session with a checkpoint and no chunks ends at its checkpoint: 2,000,000 + 60 s.
        assertEquals(2_060_000L, repository.loadSession("checkpoint")!!.endUtcMillis)
        // A session with neither chunks nor a checkpoint is removed.
        assertNull(repository.loadSession("empty"))
    }

    @Test
    fun storagePolicyDropsChunksPastSessionAndByteLimits() = runBlocking {
        // Limits small enough that four tiny waveforms exceed both of them.
        val repository = RoomDreamRepository(database, maxWaveformStorageBytes = 900L, maxWaveformSessions = 2)
        // Largest first: a (600 bytes) is kept, b (400) would pass 900 bytes, c (200) is kept,
        // d (100) is past the two-session limit.
        listOf("a" to 300, "b" to 200, "c" to 100, "d" to 50).forEach { (id, count) ->
            repository.beginSession(id, 1_000_000L)
            repository.saveWaveformChunk(EegWaveformChunk(id, 0, RecordedEegWaveform(1_000_000L, 50, ShortArray(count))))
        }

        repository.enforceStoragePolicy()

        // Sessions a and c keep their single page, and b and d lose their chunks.
        assertEquals(listOf(1, 0, 1, 0), listOf("a", "b", "c", "d").map { repository.waveformPageCount(it) })
        // All four session rows remain; only waveform chunks are dropped.
        assertEquals(4, repository.sessions.first().size)
    }

    @Test
    fun nicknameIsTrimmedAndBlankFallsBackToDefault() = runBlocking {
        val repository = RoomDreamRepository(database)
        // Before any nickname is saved, the default is returned.
        assertEquals("追梦者", repository.nickname.first())
        repository.setNickname("  小明  ")
        assertEquals("小明", repository.nickname.first())
        repository.setNickname("   ")
        assertEquals("追梦者", repository.nickname.first())
    }

    /**
     * endUtcMillis is derived from durationSeconds, so the checkpoints above end at start plus
     * their duration.
     */
    private fun summary(id: String, start: Long, durationSeconds: Long = 600L) = SessionSummary(
        id = id,
        startUtcMillis = start,
        endUtcMillis = start + durationSeconds * 1000L,
        durationSeconds = durationSeconds,
        averageAttention = 40,
        averageMeditation = 60,
        validSampleCount = 550,
        poorSignalSampleCount = 50,
        dominantState = BrainState.RELAXED,
    )
}
