/*
 * Immutable state for soundscape generation; the defaults describe idle with no output, and copy()
 * updates selected fields.
 */
package com.jalromex.eegdream.ui

data class DreamSoundscapeUiState(
    val isGenerating: Boolean = false,
    val progress: Float = 0f,
    val message: String = "",
    val outputUri: String? = null,
    val displayName: String? = null,
    val durationMillis: Long = 0L,
    val title: String = "",
    val styleLabel: String = "",
    val signature: String = ""
)
