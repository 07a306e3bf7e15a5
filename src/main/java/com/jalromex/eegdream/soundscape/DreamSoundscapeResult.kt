/*
 * Bundles a finished soundscape's Uri, display name and length with defaulted descriptive fields.
 */
package com.jalromex.eegdream.soundscape

import android.net.Uri

data class DreamSoundscapeResult(
    val uri: Uri,
    val displayName: String,
    val durationMillis: Long,
    val title: String = "脑波音乐",
    val styleLabel: String = "",
    val signature: String = "",
)
