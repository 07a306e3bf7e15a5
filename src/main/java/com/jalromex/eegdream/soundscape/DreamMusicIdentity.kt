/*
 * Holds the title, style label and signature text of one generated piece.
 */
package com.jalromex.eegdream.soundscape

internal data class DreamMusicIdentity(
    val title: String,
    val styleLabel: String,
    val signature: String,
)
