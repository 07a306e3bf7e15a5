/*
 * Records whether music can be generated, with a message and the valid-sample ratio.
 */
package com.jalromex.eegdream.domain

data class BrainMusicQuality(
    val canGenerate: Boolean,
    val message: String,
    val validRatio: Double,
)
