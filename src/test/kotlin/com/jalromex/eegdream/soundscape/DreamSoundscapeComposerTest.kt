/*
 * Checks DreamSoundscapeComposer and BrainMusicQualityEvaluator on sessions built by eegSession,
 * whose waveform is a sine with a linearly swelling envelope. Planning and rendering must be
 * deterministic for equal sessions and must react to the waveform's frequency and amplitude. Style
 * choice must avoid the storage ids passed in as recent, until no style is left to choose.
 * eegSession is internal so other tests in this package can reuse it.
 */
package com.jalromex.eegdream.soundscape

import com.jalromex.eegdream.domain.BetaWavePoint
import com.jalromex.eegdream.domain.BrainMusicQualityEvaluator
import com.jalromex.eegdream.domain.BrainState
import com.jalromex.eegdream.domain.RecordedEegWaveform
import com.jalromex.eegdream.domain.SessionSummary
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** A session of [seconds] whose 50 Hz waveform is a sine of [hz] swelling to [microvolts]. */
internal fun eegSession(id: String, hz: Double, microvolts: Double, waveformSeconds: Int = 60, seconds: Int = 60): SessionSummary {
    // A fixed start time keeps sessions, and so plans and renders, identical from run to run.
    val start = 1_700_000_000_000L
    // 50 samples per second, so 60 s of waveform gives 3,000 samples.
    val count = waveformSeconds * 50
    // The envelope runs from 0.3 of full height at the first sample to almost 1.0 at the last. For
    // example, at 60 µV the final peaks come close to 600 and the first ones to 180. The beta
    // points fall every 10 s with values 20, 25, … 45.
    return SessionSummary(
        id = id,
        startUtcMillis = start,
        endUtcMillis = start + seconds * 1000L,
        durationSeconds = seconds.toLong(),
        averageAttention = 40,
        averageMeditation = 60,
        validSampleCount = seconds,
        poorSignalSampleCount = 0,
        dominantState = BrainState.RELAXED,
        betaWavePoints = (0 until seconds step 10).map { BetaWavePoint(start + it * 1000L, 20 + it / 2) },
        eegWaveform = RecordedEegWaveform(start, 50, ShortArray(count) { i ->
            (10 * microvolts * (0.3 + 0.7 * i / count) * sin(2 * PI * hz * i / 50)).toInt().toShort()
        }),
    )
}

class DreamSoundscapeComposerTest {
    private val calm = eegSession("a", hz = 4.0, microvolts = 15.0)
    /**
     * Both sessions share id "a", so only the waveform's frequency and amplitude separate the two
     * plans.
     */
    private val busy = eegSession("a", hz = 14.0, microvolts = 60.0)

    @Test
    fun planFollowsTheEegAndTheSameSessionGivesTheSameMusic() {
        val composer = DreamSoundscapeComposer(emptySet())
        val calmPlan = composer.plan(calm)
        val busyPlan = composer.plan(busy)
        // An equal copy must give an equal plan, so the plan depends on the session's content and
        // not on its identity.
        assertEquals(calmPlan, composer.plan(calm.copy()))
        assertNotEquals(calmPlan, busyPlan)
        assertTrue(busyPlan.rhythmIntensity > calmPlan.rhythmIntensity)
        // The waveform swells, so its energy curve rises to the loudest window at the end.
        assertEquals(1.0, calmPlan.eegEnergy.last(), 1e-9)
        assertTrue(calmPlan.eegEnergy.first() < 0.5)

        val progress = mutableListOf<Float>()
        val first = composer.render(calm) { progress += it }
        assertEquals(60_000L, first.durationMillis)
        // Two interleaved shorts per frame, so 60 s is sampleRate × 60 × 2 values.
        assertEquals(first.sampleRate * 60 * 2, first.interleavedStereoPcm.size)
        assertEquals(0f, progress.first())
        assertEquals(1f, progress.last())
        assertTrue(progress.zipWithNext().all { (a, b) -> b >= a })
        assertTrue(first.interleavedStereoPcm.any { it > 8_000 })
        // Rendering twice must give byte-identical audio.
        assertArrayEquals(first.interleavedStereoPcm, composer.render(calm).interleavedStereoPcm)
    }

    @Test
    fun skipsRecentStylesWhileOneRemains() {
        val all = DreamMusicStyle.entries.map { it.storageId }.toSet()
        // The first style that busy would not get when no style counts as recent.
        val remaining = DreamMusicStyle.entries.first { it != DreamSoundscapeComposer(emptySet()).plan(busy).style }
        // With every other style marked recent, the composer has to pick the one left over.
        assertEquals(remaining, DreamSoundscapeComposer(all - remaining.storageId).plan(busy).style)
        // When every style is recent, the choice falls back to the one made with no history.
        assertEquals(DreamSoundscapeComposer(emptySet()).plan(busy).style, DreamSoundscapeComposer(all).plan(busy).style)
    }

    @Test
    fun tooLittleWaveformIsRefusedBeforeRendering() {
        // The session lasts 60 s but holds only 20 s of waveform, so the refusal comes from the
        // waveform's length, not from the duration.
        val quality = BrainMusicQualityEvaluator.evaluate(eegSession("c", 8.0, 30.0, waveformSeconds = 20))
        assertFalse(quality.canGenerate)
        assertEquals("有效脑电波形不足，还需约25秒", quality.message)
    }
}
