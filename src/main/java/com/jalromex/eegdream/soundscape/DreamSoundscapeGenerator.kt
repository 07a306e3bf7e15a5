/*
 * Contract for building a soundscape from a session summary. findSaved returns null unless
 * overridden, and generate suspends while reporting progress.
 */
package com.jalromex.eegdream.soundscape

import com.jalromex.eegdream.domain.SessionSummary

interface DreamSoundscapeGenerator {
    fun findSaved(summary: SessionSummary): DreamSoundscapeResult? = null

    suspend fun generate(
        summary: SessionSummary,
        onProgress: (DreamSoundscapeProgress) -> Unit = {},
    ): DreamSoundscapeResult
}
