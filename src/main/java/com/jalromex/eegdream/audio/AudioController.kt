/*
 * Defines the playback contract: callers choose a profile and volume, drive start, resume, pause
 * and stop, feed EEG samples and alpha stimulus events, and observe results through a state flow.
 * A helper checks 16-bit PCM buffers for audible content.
 */
package com.jalromex.eegdream.audio

import com.jalromex.eegdream.domain.EegSample
import com.jalromex.eegdream.domain.SleepAudioProfile
import com.jalromex.eegdream.eeg.ads1299.AlphaStimulusEvent
import kotlinx.coroutines.flow.StateFlow
import kotlin.math.abs

interface AudioController {
    val state: StateFlow<AudioPlaybackState>

    fun setProfile(profile: SleepAudioProfile)

    fun setVolume(value: Float)

    fun start(): Boolean

    fun resume()

    fun pause()

    fun stop()

    fun updateBrainwave(sample: EegSample)

    fun triggerAlphaStimulus(event: AlphaStimulusEvent)

    fun resetAlphaTracking()

    /** True while the playing track goes to the phone's built-in speaker. */
    fun isSpeakerModeActive(): Boolean
}

fun containsAudiblePcm(samples: ShortArray, writtenSamples: Int = samples.size): Boolean {
    // Clamps the count, so a negative count scans nothing and an oversized one scans only the
    // array.
    val limit = writtenSamples.coerceIn(0, samples.size)
    for (index in 0 until limit) {
        // Widening to Int before abs avoids overflow on Short.MIN_VALUE; a buffer whose samples
        // all lie within ±11 counts as silent.
        if (abs(samples[index].toInt()) >= 12) return true
    }
    return false
}
