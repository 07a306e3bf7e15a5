/*
 * Bundles the parameters for one soundscape: seed, tempo, root note, scale and progression
 * indexes, scene, style and several signal-derived levels.
 */
package com.jalromex.eegdream.soundscape

data class DreamSoundscapePlan(
    val seed: Long,
    val bpm: Int,
    val rootMidi: Int,
    val scaleIndex: Int,
    val progressionIndex: Int,
    val scene: DreamScene,
    val style: DreamMusicStyle,
    val tension: Double,
    val eegEnergy: List<Double>,
    val eegDynamics: Double,
    val rhythmIntensity: Double,
    val dreaminess: Double,
)
