/*
 * Names the audio source reported in AudioPlaybackState; it has one value.
 */
package com.jalromex.eegdream.audio

enum class AudioSource {
    PROCEDURAL_EEG_MELODY
}
