/*
 * Fills the generator role when no soundscape service is configured; any generate call fails
 * immediately with an error.
 */
package com.jalromex.eegdream.soundscape

import com.jalromex.eegdream.domain.SessionSummary

class NoOpDreamSoundscapeGenerator : DreamSoundscapeGenerator {
    override suspend fun generate(
        summary: SessionSummary,
        onProgress: (DreamSoundscapeProgress) -> Unit,
    ): DreamSoundscapeResult {
        error("梦境声景服务未配置")
    }
}
