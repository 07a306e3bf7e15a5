/*
 * Bundles rendered interleaved stereo 16-bit PCM with the settings that produced it.
 */
package com.jalromex.eegdream.soundscape

data class RenderedSoundscape(
    val interleavedStereoPcm: ShortArray,
    val sampleRate: Int,
    val durationMillis: Long,
    val style: DreamMusicStyle,
    val scene: DreamScene,
    val bpm: Int,
    val tension: Double
)
