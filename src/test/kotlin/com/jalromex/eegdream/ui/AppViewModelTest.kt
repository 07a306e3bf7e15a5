/*
 * Drives AppViewModel with a Room database in memory, a real SessionEngine and
 * LocalDreamSoundscapeGenerator, and a scripted headband data source. Time is under the test's
 * control: the clock reads the field now, and Robolectric's main looper is advanced by hand.
 * second() pushes one sample, moves now forward about a second and runs the looper for a second.
 * await() polls for work finishing on Room's and the IO threads. Each model is created through
 * model(), which waits for loading to end, and each is shut down after the test.
 */
package com.jalromex.eegdream.ui

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import android.os.Looper
import android.webkit.MimeTypeMap
import androidx.room.Room
import com.jalromex.eegdream.audio.AudioController
import com.jalromex.eegdream.audio.PhoneSpeakerAudioController
import com.jalromex.eegdream.data.DreamDatabase
import com.jalromex.eegdream.data.RoomDreamRepository
import com.jalromex.eegdream.domain.EegBands
import com.jalromex.eegdream.domain.EegSample
import com.jalromex.eegdream.domain.SessionEngine
import com.jalromex.eegdream.domain.SessionPhase
import com.jalromex.eegdream.domain.SessionSummaryAnalyzer
import com.jalromex.eegdream.eeg.EegConnectionState
import com.jalromex.eegdream.eeg.UtcClock
import com.jalromex.eegdream.eeg.ads1299.AlphaStimulusEvent
import com.jalromex.eegdream.eeg.bluetooth.AndroidBleTgamTransport
import com.jalromex.eegdream.eeg.bluetooth.AndroidCollectionForegroundController
import com.jalromex.eegdream.eeg.bluetooth.BleScanState
import com.jalromex.eegdream.eeg.bluetooth.BluetoothAccessState
import com.jalromex.eegdream.eeg.bluetooth.BluetoothTgamDataSource
import com.jalromex.eegdream.eeg.bluetooth.DefaultBluetoothTgamDataSource
import com.jalromex.eegdream.eeg.bluetooth.ServiceDiscoveryState
import com.jalromex.eegdream.eeg.bluetooth.TgamDeviceInfo
import com.jalromex.eegdream.eeg.bluetooth.TgamDiagnostics
import com.jalromex.eegdream.eeg.bluetooth.TgamGattEndpoint
import com.jalromex.eegdream.soundscape.LocalDreamSoundscapeGenerator
import com.jalromex.eegdream.stubs.SpeakerStandIn
import java.time.Duration
import kotlin.math.sin
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class AppViewModelTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * One database per test instance, shared by every model built in it, so a second model sees
     * what the first one saved.
     */
    private val db = Room.inMemoryDatabaseBuilder(app, DreamDatabase::class.java).build()
    private val repository = RoomDreamRepository(db)
    /**
     * Read by the model through UtcClock; only second() moves it forward.
     */
    private var now = 1_700_000_000_000L

    /** The connected headband's data source, whose samples the test pushes second by second. */
    private class Headband : BluetoothTgamDataSource {
        override val connectionState = MutableStateFlow(EegConnectionState.CONNECTED)
        /**
         * The buffer lets tryEmit succeed without suspending while the model is collecting;
         * second() asserts that it did.
         */
        override val samples = MutableSharedFlow<EegSample>(extraBufferCapacity = 8)
        override val devices = MutableStateFlow(emptyList<TgamDeviceInfo>())
        override val selectedDeviceId = MutableStateFlow<String?>(null)
        override val endpoints = MutableStateFlow(emptyList<TgamGattEndpoint>())
        override val selectedEndpointId = MutableStateFlow<String?>(null)
        override val scanState = MutableStateFlow(BleScanState.IDLE)
        override val wearState = MutableStateFlow<Boolean?>(true)
        override val diagnostics = MutableStateFlow(TgamDiagnostics())
        override val accessState = MutableStateFlow(BluetoothAccessState.READY)
        override val alphaStimulusEvents = MutableSharedFlow<AlphaStimulusEvent>()
        override val serviceDiscoveryState = MutableStateFlow(ServiceDiscoveryState.IDLE)
        override suspend fun connect() = Unit
        override suspend fun disconnect() = Unit
        override suspend fun refreshAccessState() = BluetoothAccessState.READY
        override suspend fun scanDevices() = Unit
        override suspend fun selectDevice(runtimeId: String?) = Unit
        override suspend fun refreshSelectedDeviceServices() = false
        override suspend fun selectEndpoint(runtimeId: String?) = false
        override suspend fun verifyEndpointData() = Unit
    }

    private val models = mutableListOf<AppViewModel>()

    /**
     * autoConnect defaults to false, so the model starts no connection attempt of its own.
     */
    private fun model(
        headband: BluetoothTgamDataSource,
        audio: AudioController = PhoneSpeakerAudioController(app),
        autoConnect: Boolean = false,
    ) = AppViewModel(
        headband,
        AndroidCollectionForegroundController(app),
        audio,
        repository,
        UtcClock { now },
        SessionEngine(),
        LocalDreamSoundscapeGenerator(app),
        autoConnect,
    ).also { model ->
        models += model
        // Waits until the session recovery and history loading have finished, so tests start from
        // a settled state.
        await("recovery and history") { !model.state.value.isLoading }
    }

    /**
     * Advances the main looper's clock, running the main-thread work posted for that span.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Waits for work that runs on Room's and the IO threads. */
    private fun await(what: String, done: () -> Boolean) {
        // At most 3,000 rounds of 20 ms looper time plus 10 ms real sleep, that is 60 s of looper
        // time and about 30 s of waiting.
        repeat(3_000) {
            if (done()) return
            idle(20L)
            Thread.sleep(10L)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /** One second of EEG: [attention] and the beta power [fast] vary, meditation stays put. */
    private fun sample(attention: Int, fast: Int, waveform: Boolean = false) = EegSample(
        timestampUtcMillis = now,
        poorSignal = 0,
        attention = attention,
        meditation = 50,
        bands = EegBands(300, 300, 200, 200, fast, fast, 50, 50),
        waveformMicrovolts = if (waveform) List(50) { 20f * sin(it * 0.6f) } else emptyList(),
    )

    /**
     * The sample has already been stamped with the old now. The clock then moves on by 1,000 ms
     * plus the lateness before the looper runs a second.
     */
    private fun second(headband: Headband, sample: EegSample, lateMillis: Long = 0L) {
        assertTrue(headband.samples.tryEmit(sample))
        now += 1_000L + lateMillis
        idle(1_000L)
    }

    /** Collects [seconds] of EEG with its waveform from a new session to its stop; the session's id. */
    private fun record(model: AppViewModel, headband: Headband, seconds: Int): String {
        // Read before startSession, while now still holds the session's start time.
        val sessionId = "ads1299-$now"
        model.startSession()
        repeat(seconds) { second(headband, sample(attention = 40, fast = 50, waveform = true)) }
        model.stopSession()
        return sessionId
    }

    @Before
    fun knowWav() {
        // The phone's media store knows WAV files by this type (Robolectric's only as audio/x-wav).
        shadowOf(MimeTypeMap.getSingleton()).apply { clearMappings(); addExtensionMimeTypeMapping("wav", "audio/wav") }
    }

    @After
    fun tearDown() {
        // shutdownForExit suspends, so each model is stopped inside runBlocking.
        models.forEach { model -> runBlocking { model.shutdownForExit() } }
    }

    @Test
    fun recordedSessionGoesFromSamplesToTheSavedSummary() {
        val headband = Headband()
        val model = model(headband)
        val sessionId = "ads1299-$now"
        model.startSession()
        repeat(40) { second(headband, sample(attention = 40, fast = 50, waveform = true)) }
        assertEquals(40L, model.state.value.elapsedSeconds)
        assertEquals(50, model.state.value.latestSample?.waveformMicrovolts?.size)
        model.stopSession()

        await("the saved 40-second session") { runBlocking { repository.loadSession(sessionId) }?.durationSeconds == 40L }
        val saved = runBlocking { repository.loadSession(sessionId) }!!
        assertEquals(SessionPhase.IDLE, model.state.value.sessionPhase)
        assertEquals(40, saved.validSampleCount)
        // One beta point every 10 s; the waveform is the 30-second chunk plus the final one.
        assertEquals(4, saved.betaWavePoints.size)
        // 40 s × 50 samples = 2,000 samples in the first waveform page.
        assertEquals(2_000, runBlocking { repository.loadWaveformPage(sessionId, 0) }?.sampleCount)
        // The automatic brain music is refused by the quality check: 40 s is under a minute.
        assertEquals("采集时间不足，还需约20秒", model.state.value.errorMessage)
    }

    @Test
    fun chunkFilledInsideAPacketDatesTheNextChunkWhereItEnds() {
        val headband = Headband()
        val model = model(headband)
        val start = now
        val sessionId = "ads1299-$now"
        model.startSession()
        // 40-sample packets: the first 30-second chunk fills halfway through the 38th.
        repeat(40) { second(headband, sample(attention = 40, fast = 50).copy(waveformMicrovolts = List(40) { 20f })) }
        model.stopSession()
        val headers = { runBlocking { db.appDao().getWaveformChunkHeaders(sessionId) } }
        await("both chunks saved") { headers().size == 2 }
        // The second chunk starts 30,000 ms in, which is 1,500 samples at 50 Hz. The packet in
        // which the first chunk fills is stamped 37,000 ms in.
        assertEquals(listOf(0L, 30_000L), headers().map { it.startUtcMillis - start })
    }

    @Test
    fun collectionWithSamplesMillisecondsLateFindsADreamWindowThenASuspectedNightmare() {
        val headband = Headband()
        val model = model(headband)
        model.startSession()
        // About once a second and a few milliseconds late, as samples come from the headband.
        repeat(310) { second(headband, sample(attention = 20, fast = 50).copy(meditation = 80), lateMillis = it % 10L) }
        assertEquals(1, model.state.value.dreamWindows.size)
        // High attention and beta with low meditation for 45 s after the dream window.
        repeat(45) { second(headband, sample(attention = 80, fast = 400).copy(meditation = 20), lateMillis = it % 10L) }
        assertEquals(1, model.state.value.nightmareEvents.size)
    }

    @Test
    fun failedConnectionShowsTheFriendlyMessageOnlyWhenTheUserAsked() {
        // Bluetooth LE is on and allowed, but no headband is in range.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        app.getSystemService(BluetoothManager::class.java)!!.adapter.enable()
        // The real data source with only a transport, and nothing advertising, so every scan finds
        // no device.
        val model = model(DefaultBluetoothTgamDataSource(AndroidBleTgamTransport(app)), autoConnect = true)
        await("the automatic attempt") { !model.state.value.isConnectionBusy }
        // The automatic attempt fails without showing any message.
        assertNull(model.state.value.errorMessage)

        model.connectOrDisconnect()
        // The busy flag is set at once, before the attempt runs.
        assertTrue(model.state.value.isConnectionBusy)
        await("the attempt") { !model.state.value.isConnectionBusy }
        // The last progress message shows the second of two search attempts.
        assertEquals("正在查找附近的脑电设备（2/2）…", model.state.value.connectionMessage)
        assertEquals("暂未发现设备，请确认设备已开机、靠近手机且未连接其他手机", model.state.value.errorMessage)
    }

    @Test
    @Config(shadows = [SpeakerStandIn::class])
    fun sleepAidAdaptsEveryThirtySecondsAndGoesOnIntoCollection() {
        val headband = Headband()
        val audio = PhoneSpeakerAudioController(app)
        val model = model(headband, audio)
        model.startSleepAidExperience()
        assertTrue(audio.state.value.isActive)
        val startVolume = audio.state.value.volume

        // 120 s of calibration, then a window whose second half shows rising attention and beta.
        repeat(150) { played ->
            val aroused = played >= 135
            second(headband, sample(attention = if (aroused) 60 else 40, fast = if (aroused) 300 else 50))
        }
        assertTrue(model.state.value.sleepJourney.baselineReady)
        // The volume has not moved when the window closes; the change is spread over the next 10
        // s.
        assertEquals(startVolume, audio.state.value.volume, 0.0001f)
        idle(5_000L)
        val halfway = audio.state.value.volume
        assertTrue("$halfway", halfway < startVolume && halfway > startVolume - 0.05f)
        idle(5_000L)
        assertEquals(startVolume - 0.05f, audio.state.value.volume, 0.0001f)

        // Paused time does not count; 30 played minutes end the music and go on into collection.
        model.toggleAudio()
        idle(60_000L)
        // 150 s of samples plus 10 s of idling make 160; the 60 s paused add nothing.
        assertEquals(160L, model.state.value.adaptiveAudioElapsedSeconds)
        model.toggleAudio()
        // 1,640 more played seconds bring the total to 1,800 s, the 30 minutes after which the
        // music ends.
        idle(1_640_000L)
        assertFalse(audio.state.value.isActive)
        assertEquals(SessionPhase.RUNNING, model.state.value.sessionPhase)
    }

    @Test
    fun diaryOpensASavedSessionWithItsAnalysisAndWaveformThenDeletesItAndClearsAll() {
        val headband = Headband()
        val model = model(headband)
        // Two sessions recorded one after the other through the same model: 305 s and 40 s.
        val long = record(model, headband, seconds = 305)
        val short = record(model, headband, seconds = 40)
        await("both sessions listed") { model.state.value.sessions.map { it.id }.containsAll(listOf(long, short)) }

        model.selectSession(long)
        // Waits until both the detail and its waveform page have loaded.
        await("the session's detail") { model.state.value.run { selectedSessionDetail != null && !isWaveformPageLoading } }
        val opened = model.state.value
        assertEquals(305L, opened.selectedSessionDetail!!.durationSeconds)
        assertEquals(1, SessionSummaryAnalyzer.analyze(opened.selectedSessionDetail!!).dreamPeriods.size)
        assertEquals(1, opened.selectedWaveformPageCount)
        // 305 × 50 = 15,250 samples, all on one page.
        assertEquals(305 * 50, opened.selectedWaveformPage?.sampleCount)

        model.deleteSession(long)
        await("the session deleted") { model.state.value.sessions.map { it.id } == listOf(short) }
        model.clearAll()
        await("all cleared") { model.state.value.sessions.isEmpty() }
    }

    @Test
    fun nicknameIsSavedAndShownAfterTheNextStart() {
        val model = model(Headband())
        model.setNickname("小梦")
        await("the nickname saved") { model.state.value.nickname == "小梦" }
        // A new model on the same database must load the saved nickname.
        val next = model(Headband())
        await("the nickname on the next start") { next.state.value.nickname == "小梦" }
    }

    @Test
    fun brainMusicRendersTheCollectedSessionIntoASavedPiece() {
        val headband = Headband()
        val model = model(headband)
        model.startBrainMusicExperience()
        // 62 s of waveform, above the one-minute minimum the quality check asks for.
        repeat(62) { second(headband, sample(attention = 40, fast = 50, waveform = true)) }
        model.finishBrainMusicCollection()
        val collected = model.state.value.completedBrainMusicSession!!
        assertEquals(62L, collected.durationSeconds)

        model.generateCompletedBrainMusic()
        await("the rendered piece") { model.state.value.dreamSoundscape.outputUri != null }
        assertFalse(model.state.value.dreamSoundscape.isGenerating)
        // A fresh generator finds the piece in the media store at the same URI the model shows.
        assertEquals(LocalDreamSoundscapeGenerator(app).findSaved(collected)!!.uri.toString(), model.state.value.dreamSoundscape.outputUri)
    }
}
