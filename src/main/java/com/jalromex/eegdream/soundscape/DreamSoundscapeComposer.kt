package com.jalromex.eegdream.soundscape

import com.jalromex.eegdream.domain.SessionSummary
import com.jalromex.eegdream.domain.SessionSummaryAnalyzer
import java.util.Random
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Turns one session's EEG into a one-minute instrumental piece. The plan is drawn from the raw
 * waveform and the session's analysis with a seed taken from the session itself, so the same
 * session always gives the same music. Styles in recentStyleIds are skipped while another remains.
 */
class DreamSoundscapeComposer(
    private val recentStyleIds: Set<String>,
) {
    /** One note of one part; frames count at SAMPLE_RATE, pan runs from -1 (left) to 1 (right). */
    data class NoteEvent(
        val startFrame: Int,
        val lengthFrames: Int,
        val midi: Int,
        val velocity: Double,
        val pan: Double,
        val part: Part,
    )

    enum class Part { MELODY, HARMONY, BASS, KICK, SNARE, HAT }

    private enum class Groove { NONE, PULSE, BACKBEAT, FOUR_ON_FLOOR, SWING, BOSSA }

    private class StyleProfile(
        val minBpm: Int,
        val maxBpm: Int,
        val energy: Double,
        val groove: Groove,
        val sevenths: Boolean = false,
        val plucked: Boolean = false,
    )

    fun plan(summary: SessionSummary): DreamSoundscapePlan {
        val waveform = summary.eegWaveform
        val samples = waveform?.samplesDeciMicrovolts ?: ShortArray(0)
        // Root-mean-square of each window around its own mean, in microvolts.
        val rms = (0 until ENERGY_POINTS).map { window ->
            val from = samples.size * window / ENERGY_POINTS
            val to = samples.size * (window + 1) / ENERGY_POINTS
            if (to <= from) return@map 0.0
            val mean = (from until to).sumOf { samples[it].toDouble() } / (to - from)
            sqrt((from until to).sumOf { (samples[it] - mean).pow(2) } / (to - from)) / 10.0
        }
        val peak = rms.maxOrNull() ?: 0.0
        val eegEnergy = rms.map { if (peak > 0.0) it / peak else 0.0 }
        val meanEnergy = eegEnergy.average()
        val eegDynamics = if (meanEnergy > 0.0) {
            (sqrt(eegEnergy.sumOf { (it - meanEnergy).pow(2) } / eegEnergy.size) / meanEnergy).coerceIn(0.0, 1.0)
        } else 0.0
        // Zero crossings of the mean give a rough dominant frequency; near 12 Hz and above reads as fast.
        val mean = if (samples.isEmpty()) 0.0 else samples.sumOf { it.toDouble() } / samples.size
        val crossings = (1 until samples.size).count { (samples[it - 1] - mean) * (samples[it] - mean) < 0 }
        val seconds = samples.size.toDouble() / (waveform?.sampleRateHz ?: 50).coerceAtLeast(1)
        val fastness = if (seconds > 0.0) (crossings / 2.0 / seconds / 12.0).coerceIn(0.0, 1.0) else 0.0
        val loudness = (rms.sorted()[ENERGY_POINTS / 2] / 50.0).coerceIn(0.0, 1.0)

        val betaLevels = summary.betaWavePoints.map { it.amplitude }.ifEmpty { summary.activitySegments.map { it.averageBeta } }
        val beta = if (betaLevels.isEmpty()) 0.0 else betaLevels.average() / 100.0
        val dreamPeriods = SessionSummaryAnalyzer.analyze(summary).dreamPeriods.size
        val nightmareRisk = (summary.nightmareEvents.maxOfOrNull { it.riskScore } ?: 0) / 100.0
        val attention = summary.averageAttention / 100.0
        val meditation = summary.averageMeditation / 100.0
        val sleepLike = if (summary.dominantState.sleepLike) 1.0 else 0.0

        val tension = (0.3 * beta + 0.25 * nightmareRisk + 0.2 * eegDynamics + 0.15 * attention + 0.1 * (1 - meditation))
            .coerceIn(0.0, 1.0)
        val dreaminess = (0.35 * sleepLike + 0.15 * min(dreamPeriods, 4) / 4.0 + 0.3 * meditation + 0.2 * (1 - fastness))
            .coerceIn(0.0, 1.0)
        val rhythmIntensity = (0.1 + 0.35 * fastness + 0.25 * eegDynamics + 0.2 * attention + 0.2 * loudness - 0.2 * dreaminess)
            .coerceIn(0.05, 1.0)

        val seed = mix(
            summary.id.hashCode().toLong() * 31 + summary.startUtcMillis,
            samples.contentHashCode().toLong() * 31 + summary.betaWavePoints.hashCode(),
        )
        val random = Random(seed)
        val candidates = DreamMusicStyle.entries.filter { it.storageId !in recentStyleIds }.ifEmpty { DreamMusicStyle.entries }
        // The style whose energy fits the EEG best wins, with a seeded nudge so close calls vary.
        val style = candidates.minBy { abs(profileOf(it).energy - rhythmIntensity) + random.nextDouble() * 0.35 }
        val profile = profileOf(style)
        val scaleIndex = when {
            style == DreamMusicStyle.EASTERN_GARDEN -> if (tension > 0.5) 1 else 0
            tension > 0.5 -> listOf(1, 4, 5)[random.nextInt(3)]
            else -> listOf(0, 2, 3)[random.nextInt(3)]
        }
        val scene = when {
            tension > 0.62 -> DreamScene.ABSTRACT
            rhythmIntensity > 0.6 -> DreamScene.JOURNEY
            dreamPeriods >= 3 -> DreamScene.MEMORY
            dreaminess > 0.6 -> DreamScene.NIGHT
            eegDynamics < 0.3 -> DreamScene.WATER
            else -> DreamScene.NATURE
        }
        return DreamSoundscapePlan(
            seed = seed,
            bpm = (profile.minBpm + (profile.maxBpm - profile.minBpm) * rhythmIntensity).roundToInt(),
            rootMidi = 48 + random.nextInt(10),
            scaleIndex = scaleIndex,
            progressionIndex = random.nextInt(PROGRESSIONS.size),
            scene = scene,
            style = style,
            tension = tension,
            eegEnergy = eegEnergy,
            eegDynamics = eegDynamics,
            rhythmIntensity = rhythmIntensity,
            dreaminess = dreaminess,
        )
    }

    /** Progress runs from 0 to 1; the result is always one minute long. */
    fun render(summary: SessionSummary, onProgress: (Float) -> Unit = {}): RenderedSoundscape {
        onProgress(0f)
        val plan = plan(summary)
        val events = compose(plan).sortedWith(NoteEventStartFrameComparator())
        val left = DoubleArray(TOTAL_FRAMES)
        val right = DoubleArray(TOTAL_FRAMES)
        val noise = Random(plan.seed xor NOISE_SALT)
        val plucked = profileOf(plan.style).plucked
        events.forEachIndexed { index, event ->
            synthesize(event, plucked, noise, left, right)
            if (index % 32 == 0) onProgress(0.9f * index / events.size)
        }
        // Ping-pong echo of three quarters of a beat; dreamier sessions ring longer.
        val delay = (SAMPLE_RATE * 45.0 / plan.bpm).roundToInt()
        val feedback = 0.2 + 0.3 * plan.dreaminess
        for (frame in delay until TOTAL_FRAMES) {
            left[frame] += right[frame - delay] * feedback
            right[frame] += left[frame - delay] * feedback * 0.8
        }
        onProgress(0.95f)
        var peak = 1e-9
        for (frame in 0 until TOTAL_FRAMES) peak = max(peak, max(abs(left[frame]), abs(right[frame])))
        val pcm = ShortArray(TOTAL_FRAMES * 2)
        for (frame in 0 until TOTAL_FRAMES) {
            val fade = min(1.0, min(frame / (SAMPLE_RATE * 1.5), (TOTAL_FRAMES - frame) / (SAMPLE_RATE * 4.0)))
            val gain = 0.89 * Short.MAX_VALUE * fade / peak
            pcm[frame * 2] = (left[frame] * gain).roundToInt().toShort()
            pcm[frame * 2 + 1] = (right[frame] * gain).roundToInt().toShort()
        }
        onProgress(1f)
        return RenderedSoundscape(pcm, SAMPLE_RATE, DURATION_MILLIS, plan.style, plan.scene, plan.bpm, plan.tension)
    }

    private fun compose(plan: DreamSoundscapePlan): List<NoteEvent> {
        val random = Random(plan.seed xor COMPOSE_SALT)
        val profile = profileOf(plan.style)
        val scale = SCALES[plan.scaleIndex]
        val progression = PROGRESSIONS[plan.progressionIndex]
        val beatFrames = SAMPLE_RATE * 60.0 / plan.bpm
        val totalBeats = TOTAL_FRAMES / beatFrames
        fun frames(beats: Double) = (beats * beatFrames).roundToInt()
        fun pitch(degree: Int, base: Int) =
            base + 12 * Math.floorDiv(degree, scale.size) + scale[Math.floorMod(degree, scale.size)]
        val events = mutableListOf<NoteEvent>()
        var melodyDegree = scale.size + random.nextInt(3)
        val leap = if (plan.tension > 0.5) 3 else 2
        val step = if (profile.groove == Groove.NONE || plan.dreaminess > 0.7) 1.0 else 0.5
        var bar = 0
        while (bar * 4.0 < totalBeats) {
            val barStart = bar * 4.0
            val chord = progression[bar % progression.size]
            // The session's EEG energy is stretched over the minute and steers density and loudness.
            val energy = plan.eegEnergy[(barStart / totalBeats * plan.eegEnergy.size).toInt().coerceIn(plan.eegEnergy.indices)]
            for (tone in 0 until if (profile.sevenths) 4 else 3) {
                events += NoteEvent(frames(barStart), frames(4.0), pitch(chord + tone * 2, plan.rootMidi),
                    0.12 + 0.08 * plan.dreaminess, -0.5 + tone * 0.33, Part.HARMONY)
            }
            val busyBass = plan.rhythmIntensity > 0.5
            events += NoteEvent(frames(barStart), frames(if (busyBass) 1.8 else 3.8), pitch(chord, plan.rootMidi - 12), 0.5, 0.0, Part.BASS)
            if (busyBass) {
                events += NoteEvent(frames(barStart + 2), frames(1.8), pitch(chord + 4, plan.rootMidi - 12), 0.4, 0.0, Part.BASS)
            }
            var position = 0.0
            while (position < 4.0) {
                if (position == 0.0 || random.nextDouble() < 0.2 + 0.45 * energy * (0.6 + 0.4 * plan.rhythmIntensity)) {
                    melodyDegree = (melodyDegree + random.nextInt(2 * leap + 1) - leap).coerceIn(scale.size - 2, scale.size * 2 + 2)
                    // Strong beats settle on the nearest chord tone.
                    if (position % 2.0 == 0.0) {
                        melodyDegree = (0..6 step 2).map { chord + it + scale.size * Math.floorDiv(melodyDegree - chord, scale.size) }
                            .minBy { abs(it - melodyDegree) }
                    }
                    val length = step * (1 + random.nextInt(2)) * (1.0 + plan.dreaminess)
                    events += NoteEvent(frames(barStart + position), frames(length), pitch(melodyDegree, plan.rootMidi + 12),
                        0.3 + 0.25 * energy, (random.nextDouble() - 0.5) * 0.6, Part.MELODY)
                }
                position += step
            }
            for ((offset, part) in grooveHits(profile.groove, busyBass)) {
                if (part == Part.HAT && random.nextDouble() > 0.4 + 0.6 * plan.rhythmIntensity) continue
                val accent = if (part == Part.HAT) 0.5 else 1.0
                events += NoteEvent(frames(barStart + offset), DRUM_FRAMES, 0,
                    accent * (0.3 + 0.4 * plan.rhythmIntensity) * (0.7 + 0.3 * energy), if (part == Part.HAT) 0.3 else 0.0, part)
            }
            bar++
        }
        return events.filter { it.startFrame < TOTAL_FRAMES }
    }

    private fun grooveHits(groove: Groove, busy: Boolean): List<Pair<Double, Part>> {
        val eighthHats = (0 until 8).map { it * 0.5 to Part.HAT }
        return when (groove) {
            Groove.NONE -> emptyList()
            Groove.PULSE -> listOf(0.0 to Part.KICK, 1.5 to Part.HAT, 3.5 to Part.HAT) + if (busy) listOf(2.0 to Part.KICK) else emptyList()
            Groove.BACKBEAT -> listOf(0.0 to Part.KICK, 2.5 to Part.KICK, 1.0 to Part.SNARE, 3.0 to Part.SNARE) + eighthHats
            Groove.FOUR_ON_FLOOR -> (0 until 4).map { it.toDouble() to Part.KICK } +
                listOf(1.0 to Part.SNARE, 3.0 to Part.SNARE) + (0 until 4).map { it + 0.5 to Part.HAT }
            Groove.SWING -> listOf(0.0 to Part.KICK, 2.0 to Part.KICK, 1.0 to Part.SNARE, 3.0 to Part.SNARE) +
                listOf(0.0, 1.0, 1.67, 2.0, 3.0, 3.67).map { it to Part.HAT }
            Groove.BOSSA -> listOf(0.0, 1.5, 2.0, 3.5).map { it to Part.KICK } +
                listOf(0.0, 0.75, 1.5, 2.5, 3.0).map { it to Part.SNARE } + eighthHats
        }
    }

    /** Adds one event to the mix: sine and triangle voices under attack, decay and release. */
    private fun synthesize(event: NoteEvent, plucked: Boolean, noise: Random, left: DoubleArray, right: DoubleArray) {
        val (attack, decay, release) = when (event.part) {
            Part.MELODY -> if (plucked) Triple(0.01, 0.7, 0.3) else Triple(0.06, 2.5, 0.4)
            Part.HARMONY -> Triple(0.8, 8.0, 1.2)
            Part.BASS -> Triple(0.01, 1.2, 0.15)
            Part.KICK -> Triple(0.002, 0.16, 0.05)
            Part.SNARE -> Triple(0.002, 0.08, 0.05)
            Part.HAT -> Triple(0.001, 0.03, 0.02)
        }
        val releaseFrames = (release * SAMPLE_RATE).toInt()
        val end = min(TOTAL_FRAMES, event.startFrame + event.lengthFrames + releaseFrames)
        val frequency = 440.0 * 2.0.pow((event.midi - 69) / 12.0)
        val leftGain = event.velocity * sqrt((1 - event.pan) / 2)
        val rightGain = event.velocity * sqrt((1 + event.pan) / 2)
        val decayStep = exp(-1.0 / (decay * SAMPLE_RATE))
        var level = 1.0
        var phase = 0.0
        var detunedPhase = 0.0
        var lastNoise = 0.0
        for (frame in event.startFrame until end) {
            val i = frame - event.startFrame
            val t = i.toDouble() / SAMPLE_RATE
            level *= decayStep
            var envelope = level * min(1.0, t / attack)
            if (i > event.lengthFrames) envelope *= 1.0 - (i - event.lengthFrames).toDouble() / releaseFrames
            val l: Double
            val r: Double
            when (event.part) {
                Part.MELODY -> {
                    phase = wrap(phase + frequency / SAMPLE_RATE)
                    l = 0.7 * triangle(phase) + 0.3 * sine(2 * phase); r = l
                }
                Part.HARMONY -> {
                    phase = wrap(phase + frequency * 0.998 / SAMPLE_RATE)
                    detunedPhase = wrap(detunedPhase + frequency * 1.002 / SAMPLE_RATE)
                    l = sine(phase); r = sine(detunedPhase)
                }
                Part.BASS -> {
                    phase = wrap(phase + frequency / SAMPLE_RATE)
                    l = sine(phase) + 0.25 * sine(2 * phase); r = l
                }
                Part.KICK -> {
                    phase = wrap(phase + (50.0 + 100.0 * exp(-t / 0.03)) / SAMPLE_RATE)
                    l = 1.6 * sine(phase); r = l
                }
                Part.SNARE -> {
                    phase = wrap(phase + 190.0 / SAMPLE_RATE)
                    l = 0.6 * (noise.nextDouble() * 2 - 1) + 0.4 * sine(phase); r = l
                }
                Part.HAT -> {
                    val white = noise.nextDouble() * 2 - 1
                    l = 0.5 * (white - lastNoise); r = l
                    lastNoise = white
                }
            }
            left[frame] += l * envelope * leftGain
            right[frame] += r * envelope * rightGain
        }
    }

    private fun sine(phase: Double): Double = SINE_TABLE[(phase * SINE_TABLE.size).toInt() and (SINE_TABLE.size - 1)]

    private fun wrap(phase: Double): Double = if (phase >= 1.0) phase - 1.0 else phase

    private fun triangle(phase: Double): Double = 1.0 - 4.0 * abs(phase - 0.5)

    /** A splitmix-style finalizer, so sessions that differ in one sample get unrelated seeds. */
    private fun mix(a: Long, b: Long): Long {
        var z = a * -0x61c8864680b583ebL + b
        z = (z xor (z ushr 30)) * -0x40a7b892e31b1a47L
        z = (z xor (z ushr 27)) * -0x6b2fb644ecceee15L
        return z xor (z ushr 31)
    }

    private fun profileOf(style: DreamMusicStyle): StyleProfile = when (style) {
        DreamMusicStyle.ETHEREAL_AMBIENT -> StyleProfile(60, 72, 0.1, Groove.NONE)
        DreamMusicStyle.DREAM_PIANO -> StyleProfile(64, 80, 0.2, Groove.NONE, plucked = true)
        DreamMusicStyle.LOFI_PULSE -> StyleProfile(70, 88, 0.45, Groove.BACKBEAT, sevenths = true, plucked = true)
        DreamMusicStyle.EASTERN_GARDEN -> StyleProfile(66, 84, 0.3, Groove.PULSE, plucked = true)
        DreamMusicStyle.COSMIC_DRIFT -> StyleProfile(70, 90, 0.35, Groove.PULSE)
        DreamMusicStyle.CINEMATIC_NIGHT -> StyleProfile(62, 80, 0.25, Groove.PULSE)
        DreamMusicStyle.ORGANIC_ELECTRONICA -> StyleProfile(92, 112, 0.6, Groove.FOUR_ON_FLOOR, plucked = true)
        DreamMusicStyle.SYNTHWAVE -> StyleProfile(84, 104, 0.7, Groove.FOUR_ON_FLOOR)
        DreamMusicStyle.NIGHT_JAZZ -> StyleProfile(72, 92, 0.5, Groove.SWING, sevenths = true, plucked = true)
        DreamMusicStyle.LUMINOUS_JOURNEY -> StyleProfile(88, 108, 0.65, Groove.BACKBEAT)
        DreamMusicStyle.CHILL_RNB -> StyleProfile(66, 82, 0.4, Groove.BACKBEAT, sevenths = true)
        DreamMusicStyle.CITY_POP -> StyleProfile(96, 114, 0.75, Groove.BACKBEAT, sevenths = true, plucked = true)
        DreamMusicStyle.MELODIC_HOUSE -> StyleProfile(112, 124, 0.9, Groove.FOUR_ON_FLOOR)
        DreamMusicStyle.FUTURE_BASS -> StyleProfile(100, 120, 0.85, Groove.FOUR_ON_FLOOR, sevenths = true)
        DreamMusicStyle.BOSSA_NOVA -> StyleProfile(76, 96, 0.55, Groove.BOSSA, sevenths = true, plucked = true)
        DreamMusicStyle.INDIE_ROCK -> StyleProfile(100, 124, 0.95, Groove.BACKBEAT, plucked = true)
    }

    private companion object {
        const val SAMPLE_RATE = 44_100
        const val DURATION_MILLIS = 60_000L
        const val TOTAL_FRAMES = (SAMPLE_RATE * DURATION_MILLIS / 1000L).toInt()
        const val ENERGY_POINTS = 16
        // Drums ring for 0.3 s whatever the tempo.
        const val DRUM_FRAMES = SAMPLE_RATE * 3 / 10
        const val COMPOSE_SALT = 0x2545F4914F6CDD1DL
        const val NOISE_SALT = 0x5DEECE66DL
        val SINE_TABLE = DoubleArray(4096) { sin(2 * PI * it / 4096) }
        val SCALES = listOf(
            intArrayOf(0, 2, 4, 7, 9),
            intArrayOf(0, 3, 5, 7, 10),
            intArrayOf(0, 2, 4, 5, 7, 9, 11),
            intArrayOf(0, 2, 4, 6, 7, 9, 11),
            intArrayOf(0, 2, 3, 5, 7, 9, 10),
            intArrayOf(0, 2, 3, 5, 7, 8, 10),
        )
        // Chord roots as scale degrees, one per bar.
        val PROGRESSIONS = listOf(
            intArrayOf(0, 5, 3, 4),
            intArrayOf(0, 3, 4, 3),
            intArrayOf(5, 3, 0, 4),
            intArrayOf(0, 4, 5, 3),
            intArrayOf(1, 4, 0, 5),
            intArrayOf(0, 2, 3, 4),
        )
    }
}
