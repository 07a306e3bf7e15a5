/*
 * Checks PhoneSpeakerAudioController under Robolectric. It covers starting and stopping the
 * speaker route, choosing the melody band from an EEG sample, capping the volume, and handling
 * alpha stimuli across pause and resume. The tests that need audible playback add SpeakerStandIn
 * as a shadow. Without it, start is expected to fail.
 */
package com.jalromex.eegdream.audio

import com.jalromex.eegdream.domain.BrainWaveBand
import com.jalromex.eegdream.domain.EegBands
import com.jalromex.eegdream.domain.EegSample
import com.jalromex.eegdream.eeg.ads1299.AlphaStimulusEvent
import com.jalromex.eegdream.stubs.SpeakerStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class PhoneSpeakerAudioControllerTest {

    /**
     * Built fresh for each test instance on the application context.
     */
    private val controller = PhoneSpeakerAudioController(RuntimeEnvironment.getApplication())

    @After
    fun tearDown() = controller.stop()

    @Test
    @Config(shadows = [SpeakerStandIn::class])
    fun startConfirmsMelodyOnTheSpeakerAndFollowsTheBrainwave() {
        assertTrue(controller.start())
        assertTrue(controller.state.value.isActive)
        assertTrue(controller.isSpeakerModeActive())

        // The first band value is far larger than the other seven, and the controller should pick
        // DELTA as the melody band.
        controller.updateBrainwave(
            EegSample(
                timestampUtcMillis = 1L,
                poorSignal = 0,
                attention = 10,
                meditation = 80,
                bands = EegBands(900_000, 20_000, 10, 10, 10, 10, 10, 10),
            )
        )
        assertEquals(BrainWaveBand.DELTA, controller.state.value.melodyBand)

        controller.stop()
        assertFalse(controller.state.value.isActive)
        assertFalse(controller.isSpeakerModeActive())
    }

    @Test
    fun startFailsWhenTheTrackPlaysNothing() {
        // Without the speaker stand-in Robolectric's track accepts no samples, so nothing audible
        // is ever confirmed on either route.
        assertFalse(controller.start())
        assertFalse(controller.state.value.isActive)
    }

    @Test
    @Config(shadows = [SpeakerStandIn::class])
    fun volumeAboveTheCapIsHeldAtPointSix() {
        assertTrue(controller.start())
        controller.setVolume(0.9f)
        // Asking for 0.9 leaves 0.6 in the state, the cap.
        assertEquals(0.6f, controller.state.value.volume, 0f)
    }

    @Test
    @Config(shadows = [SpeakerStandIn::class])
    fun pausedPlaybackLeavesTheSpeakerAndDropsAlphaStimuli() {
        assertTrue(controller.start())
        controller.pause()
        assertTrue(controller.state.value.isPaused)
        // Pausing also turns speaker mode off.
        assertFalse(controller.isSpeakerModeActive())
        controller.triggerAlphaStimulus(AlphaStimulusEvent(timestampUtcMillis = 1L, alphaFrequencyHz = 10.2))
        // A stimulus sent while paused is not counted, and its frequency is not recorded.
        assertEquals(0L, controller.state.value.closedLoopStimulusCount)
        assertNull(controller.state.value.alphaFrequencyHz)

        controller.resume()
        assertFalse(controller.state.value.isPaused)
        assertTrue(controller.isSpeakerModeActive())
        controller.triggerAlphaStimulus(AlphaStimulusEvent(timestampUtcMillis = 2L, alphaFrequencyHz = 10.2))
        // After resume the same kind of event counts once and sets alphaFrequencyHz to its 10.2
        // Hz.
        assertEquals(1L, controller.state.value.closedLoopStimulusCount)
        assertEquals(10.2, controller.state.value.alphaFrequencyHz!!, 0.0)
    }
}
