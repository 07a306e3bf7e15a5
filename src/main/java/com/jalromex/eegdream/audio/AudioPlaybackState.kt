/*
 * Immutable snapshot exposed through AudioController.state; the defaults describe an inactive
 * player at volume 0.36 with the ALPHA_10 profile, 52 BPM, an unknown band and no alpha frequency.
 */
package com.jalromex.eegdream.audio

import com.jalromex.eegdream.domain.BrainWaveBand
import com.jalromex.eegdream.domain.SleepAudioProfile

data class AudioPlaybackState(
    val isActive: Boolean = false,
    val isPaused: Boolean = false,
    val volume: Float = 0.36f,
    val profile: SleepAudioProfile = SleepAudioProfile.ALPHA_10_READY_SLEEP,
    val source: AudioSource = AudioSource.PROCEDURAL_EEG_MELODY,
    val melodyTempoBpm: Int = 52,
    val melodyBand: BrainWaveBand = BrainWaveBand.UNKNOWN,
    val melodySeed: Long = 0L,
    val closedLoopStimulusCount: Long = 0L,
    val alphaFrequencyHz: Double? = null,
)
