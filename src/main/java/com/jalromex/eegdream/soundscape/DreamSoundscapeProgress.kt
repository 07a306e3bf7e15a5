/*
 * Pairs a progress fraction with a status message.
 */
package com.jalromex.eegdream.soundscape

data class DreamSoundscapeProgress(val fraction: Float, val message: String)
