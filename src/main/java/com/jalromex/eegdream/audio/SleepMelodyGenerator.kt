/*
 * Generates endless stereo sleep music one sample frame at a time and writes it into 16-bit PCM
 * buffers, either mono or interleaved. Each frame, renderFrame eases tempo, density, brightness
 * and depth toward the latest target. When a countdown expires it calls scheduleNextNote, which
 * adds a chord every fourth step and usually a melody note. It then mixes and ages every voice,
 * passes the mix through a low-pass, DC blocker, cross-fed delay reverb, level compressor and soft
 * limiter. A new seed, root or scale from updateTarget is applied only when a 64-step phrase
 * begins.
 */
package com.jalromex.eegdream.audio

import java.util.Random
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Generative sleep music: bell-like keys, soft pads, bass tones and occasional
 * glow notes.  Phrase sections, chord turns, stereo imaging and release times
 * give it shape, while tempo, density, brightness and depth slowly follow the
 * current brainwave melody parameters.
 */
class SleepMelodyGenerator(
    private val sampleRate: Int,
    initial: BrainwaveMelodyParameters,
) {
    /**
     * target is the latest requested parameter set; the four fields below are smoothed copies that
     * chase it a tiny fraction each frame.
     */
    private var target = initial
    private var tempo = initial.tempoBpm
    private var density = initial.noteDensity
    private var brightness = initial.brightness
    private var depth = initial.sleepDepth

    /**
     * These three change only at a phrase boundary in scheduleNextNote, so a phrase never changes
     * key or melody halfway through.
     */
    private var activeSeed = initial.seed
    private var rootMidi = initial.rootMidi
    private var scaleIndex = initial.scaleIndex

    /**
     * pattern and random both derive from activeSeed and are rebuilt together whenever the seed is
     * switched.
     */
    private var pattern = makePattern(activeSeed)
    private var random = Random(activeSeed xor 0x5DEECE66DL)
    /**
     * Starting at zero makes the very first rendered frame schedule a note and chord.
     */
    private var samplesUntilNextNote = 0
    private var step = 0
    private var renderedFrames = 0L

    private val voices = mutableListOf<Voice>()
    /**
     * Delay lines of different lengths for each channel; the reverb taps read at most 0.53 s back,
     * well inside both buffers.
     */
    private val reverbLeft = DoubleArray((sampleRate * 1.31).roundToInt())
    private val reverbRight = DoubleArray((sampleRate * 1.47).roundToInt())
    private var reverbLeftIndex = 0
    private var reverbRightIndex = 0
    private var lowPassLeft = 0.0
    private var lowPassRight = 0.0
    private var dcInputLeft = 0.0
    private var dcOutputLeft = 0.0
    private var dcInputRight = 0.0
    private var dcOutputRight = 0.0
    /**
     * Follows the output peak level: it rises quickly and falls very slowly, and drives the
     * compression trim in renderFrame.
     */
    private var masterEnvelope = 0.0

    /**
     * Only stores the value; audible change is gradual through smoothControls, and seed, root and
     * scale wait for the next phrase.
     */
    fun updateTarget(value: BrainwaveMelodyParameters) {
        target = value
    }

    /**
     * Each element receives one whole rendered frame, with left and right averaged to mono.
     */
    fun fill(output: ShortArray) {
        for (index in output.indices) {
            val frame = renderFrame()
            output[index] = toPcm((frame.left + frame.right) * 0.5)
        }
    }

    /**
     * Writes interleaved left and right pairs; with an odd-sized buffer, the last element is left
     * unwritten.
     */
    fun fillStereo(output: ShortArray) {
        var index = 0
        while (index + 1 < output.size) {
            val frame = renderFrame()
            output[index] = toPcm(frame.left)
            output[index + 1] = toPcm(frame.right)
            index += 2
        }
    }

    /**
     * One-pole smoothing per sample, e.g. at 44100 Hz the musical rate is about 8.7e-7, so roughly
     * 63% of a tempo change is reached after 26 s.
     */
    private fun smoothControls() {
        val musicalRate = 1.0 / (sampleRate * MUSICAL_CONTROL_SMOOTH_SECONDS)
        val timbreRate = 1.0 / (sampleRate * TIMBRE_CONTROL_SMOOTH_SECONDS)
        tempo += (target.tempoBpm - tempo) * musicalRate
        density += (target.noteDensity - density) * musicalRate
        brightness += (target.brightness - brightness) * timbreRate
        depth += (target.sleepDepth - depth) * timbreRate
    }

    private fun scheduleNextNote() {
        // The swap happens only on a step that is a multiple of 64, never at step 0, and only if
        // the seed really differs.
        if (step > 0 && step % PHRASE_STEPS == 0 && activeSeed != target.seed) {
            activeSeed = target.seed
            rootMidi = target.rootMidi
            scaleIndex = target.scaleIndex
            pattern = makePattern(activeSeed)
            random = Random(activeSeed xor 0x5DEECE66DL)
        }

        // Samples per beat, e.g. 44100 Hz at 60 bpm gives 44100, so a rhythm value of 1.5 waits
        // 66150 samples.
        val beatSamples = sampleRate * 60.0 / tempo
        val rhythm = RHYTHM_PATTERNS[((activeSeed ushr 12) positiveMod RHYTHM_PATTERNS.size.toLong()).toInt()]
        val beats = rhythm[step % rhythm.size]
        // Clamping to at least one sample keeps the countdown moving even for tiny rhythm values.
        samplesUntilNextNote = (beatSamples * beats).roundToInt().coerceAtLeast(1)

        val phrasePower = phraseIntensity(step)

        // Harmony is added before the melody note, so when the voice limit is near, chord voices
        // take the free slots first.
        if (step % CHORD_STEPS == 0) {
            scheduleHarmony(beatSamples, phrasePower)
        }

        val majorBeat = step % CHORD_STEPS == 0
        val cadence = step % PATTERN_STEPS == PATTERN_STEPS - 1
        val phraseStep = (step.toLong() positiveMod PHRASE_STEPS.toLong()).toInt()
        val phraseHasFaded = phraseStep >= PHRASE_STEPS - 4
        // Example: density 0.5, phrasePower 0.84, depth 0.5 gives 0.5·0.84·0.89 ≈ 0.37 chance of a
        // note on an optional step.
        val activityChance = (density * phrasePower * (1.0 - 0.22 * depth)).coerceIn(0.10, 0.62)
        // Because of short-circuiting, random is consumed only on steps that none of the forced
        // conditions cover.
        val shouldSing = phraseHasFaded || majorBeat || cadence || random.nextDouble() < activityChance
        val scale = SCALES[scaleIndex.coerceIn(SCALES.indices)]
        val degree = phraseDegree(phraseStep)
        if (shouldSing) {
            // Degrees run 0 to 7 over a five-note scale, e.g. degree 7 gives octave 1 and scale
            // entry 2, played an octave above rootMidi plus that offset.
            val octaveOffset = degree / scale.size
            val midi = rootMidi + 12 + scale[degree % scale.size] + 12 * octaveOffset
            // A glow note can appear only at local step 10 of a section, and only in lighter,
            // brighter states outside the faded tail.
            val kind = if (
                !phraseHasFaded &&
                depth < 0.58 &&
                brightness > 0.42 &&
                phraseStep % PATTERN_STEPS == 10
            ) VoiceKind.GLOW else VoiceKind.KEY
            addVoice(
                frequency = midiToHz(midi),
                durationSamples = (samplesUntilNextNote * (1.35 + 0.45 * depth)).roundToInt(),
                velocity = (if (majorBeat || cadence) 0.88 else 0.68) * phrasePower,
                kind = kind,
            )
        }
        step += 1
    }

    /**
     * The progression is chosen by seed bits from 20 upward, and each chord advances every four
     * steps, e.g. step 12 uses entry 3.
     */
    private fun scheduleHarmony(beatSamples: Double, phrasePower: Double) {
        val progression = CHORD_PROGRESSIONS[
            ((activeSeed ushr 20) positiveMod CHORD_PROGRESSIONS.size.toLong()).toInt()
        ]
        val chordDegree = progression[(step / CHORD_STEPS) % progression.size]
        val chordRoot = rootMidi - 12 + chordDegree
        // Pads last 5.5 beats at depth 0, rising to 8 beats at depth 1.
        val padDuration = ((5.5 + 2.5 * depth) * beatSamples).roundToInt()
        val shape = CHORD_VOICINGS[scaleIndex.coerceIn(CHORD_VOICINGS.indices)]
        // Upper chord tones are quieter: velocities 0.50, 0.445, 0.39 and 0.335 before
        // phrasePower.
        shape.forEachIndexed { index, interval ->
            addVoice(
                frequency = midiToHz(chordRoot + interval),
                durationSamples = padDuration,
                velocity = (0.50 - index * 0.055) * phrasePower,
                kind = VoiceKind.PAD,
            )
        }
        // The bass sounds one octave below the chord root and gets softer as depth rises.
        addVoice(
            frequency = midiToHz(chordRoot - 12),
            durationSamples = ((3.0 + 2.0 * depth) * beatSamples).roundToInt(),
            velocity = (0.36 - depth * 0.08) * phrasePower,
            kind = VoiceKind.BASS,
        )
    }

    /**
     * A four-section form: question, answer, mirrored bloom, and resolution.
     * Every section is derived from the seed-based pattern, but each one
     * shapes its contour differently; the last steps resolve to the root.
     */
    private fun phraseDegree(phraseStep: Int): Int {
        // phraseStep is below 64, so section is 0 to 3.
        val localStep = phraseStep % PATTERN_STEPS
        val section = phraseStep / PATTERN_STEPS
        val base = pattern[localStep]
        return when (section) {
            0 -> base

            1 -> when (localStep) {
                // Section 1 nudges two step pairs up and down, staying within degrees 0 to 7.
                6, 14 -> (base + 1).coerceAtMost(7)
                7, 15 -> (base - 1).coerceAtLeast(0)
                else -> base
            }

            // Section 2 reads the pattern backwards; its first step reads the last entry, which
            // makePattern always sets to 0.
            2 -> pattern[(pattern.lastIndex - localStep).coerceIn(pattern.indices)]

            else -> when {
                // The final four steps land on degree 0, matching the notes that scheduleNextNote
                // forces there.
                phraseStep >= PHRASE_STEPS - 4 -> 0
                localStep == 6 -> (base - 1).coerceAtLeast(0)
                else -> base
            }
        }
    }

    /**
     * Dynamic shape of a phrase: begin, build, bloom, then relax into the
     * next 64-step phrase.  Deeper sleep softens the whole curve.
     */
    private fun phraseIntensity(currentStep: Int): Double {
        val phraseStep = (currentStep.toLong() positiveMod PHRASE_STEPS.toLong()).toInt()
        val section = phraseStep / PATTERN_STEPS
        val sectionEnergy = when (section) {
            0 -> 0.70
            1 -> 0.84
            2 -> 0.94
            else -> if (phraseStep >= PHRASE_STEPS - 4) 0.58 else 0.76
        }
        val depthSoftening = 1.0 - depth * 0.18
        // Example: depth 0.5 in section 2 gives 0.94·0.91 ≈ 0.855; at depth 1 the final tail gives
        // 0.58·0.82 ≈ 0.476, raised to 0.48.
        return (sectionEnergy * depthSoftening).coerceIn(0.48, 0.94)
    }

    private fun addVoice(frequency: Double, durationSamples: Int, velocity: Double, kind: VoiceKind) {
        // Once 28 voices are sounding, further notes are silently dropped.
        if (voices.size >= MAX_VOICES) return
        // Pan is deterministic from rounded frequency and step, e.g. 440 Hz at step 4 gives 7604
        // mod 101 = 29, so pan ≈ -0.19.
        val panHash = ((frequency.roundToInt() * 17L + step * 31L) positiveMod 101L)
        val pan = panHash / 100.0 * 0.90 - 0.45
        // The detune sign alternates with step and voice kind, so neighbouring voices shimmer in
        // opposite directions.
        val detune = if ((step + kind.ordinal) % 2 == 0) DETUNE_RATIO else -DETUNE_RATIO
        voices += Voice(
            frequency = frequency,
            durationSamples = durationSamples.coerceAtLeast(1),
            velocity = velocity,
            kind = kind,
            pan = pan,
            detuneRatio = detune,
        )
    }

    private fun renderFrame(): StereoFrame {
        smoothControls()
        if (samplesUntilNextNote <= 0) scheduleNextNote()

        var mixLeft = 0.0
        var mixRight = 0.0
        // Iterating backwards lets removeAt drop finished voices without skipping the next one.
        for (voiceIndex in voices.indices.reversed()) {
            val voice = voices[voiceIndex]
            val voiceFrame = voiceSample(voice)
            mixLeft += voiceFrame.left
            mixRight += voiceFrame.right
            voice.age += 1
            // A voice lives for its held duration plus its kind's release time, matching the fade
            // computed in voiceSample.
            if (voice.age >= voice.durationSamples + releaseSamples(voice.kind)) {
                voices.removeAt(voiceIndex)
            }
        }

        // Example: brightness 0.5, depth 0.5 gives 3475 Hz, and at 44100 Hz filterAlpha ≈ 1 -
        // exp(-0.495) ≈ 0.39.
        val cutoff = (1_900.0 + brightness * 3_900.0 - depth * 750.0).coerceIn(1_500.0, 5_300.0)
        val filterAlpha = 1.0 - exp(-TWO_PI * cutoff / sampleRate)
        lowPassLeft += filterAlpha * (mixLeft - lowPassLeft)
        lowPassRight += filterAlpha * (mixRight - lowPassRight)

        val cleanLeft = removeDcLeft(lowPassLeft)
        val cleanRight = removeDcRight(lowPassRight)
        // Taps read older samples before the current frame is written at the same index.
        val wetLeft = reverbTap(reverbLeft, reverbLeftIndex, 0.29) * 0.72 +
            reverbTap(reverbLeft, reverbLeftIndex, 0.47) * 0.38
        val wetRight = reverbTap(reverbRight, reverbRightIndex, 0.37) * 0.70 +
            reverbTap(reverbRight, reverbRightIndex, 0.53) * 0.36

        // Each delay line is fed its own clean signal plus 0.19 of the other channel's echo; the
        // clamp bounds the feedback level.
        reverbLeft[reverbLeftIndex] = (cleanLeft + wetRight * 0.19).coerceIn(-0.82, 0.82)
        reverbRight[reverbRightIndex] = (cleanRight + wetLeft * 0.19).coerceIn(-0.82, 0.82)
        reverbLeftIndex = (reverbLeftIndex + 1) % reverbLeft.size
        reverbRightIndex = (reverbRightIndex + 1) % reverbRight.size

        // For depth between 0 and 1 this gives a wet share of 0.18 to 0.28.
        val wet = (0.18 + 0.10 * depth).coerceIn(0.18, 0.29)
        // renderedFrames is read before it is incremented, so the first frame is silent and full
        // level is reached after 0.75 s.
        val startEnvelope = (renderedFrames / (START_FADE_SECONDS * sampleRate)).coerceIn(0.0, 1.0)
        renderedFrames += 1
        samplesUntilNextNote -= 1

        val outLeft = (1.0 - wet) * cleanLeft + wet * wetLeft
        val outRight = (1.0 - wet) * cleanRight + wet * wetRight
        val programPeak = max(abs(outLeft), abs(outRight))
        val envelopeRate = if (programPeak > masterEnvelope) MASTER_ATTACK else MASTER_RELEASE
        masterEnvelope += envelopeRate * (programPeak - masterEnvelope)
        // Example: an envelope of 0.68 is twice the threshold, so the trim is 0.5^0.32 ≈ 0.80.
        val musicSensitiveTrim = if (masterEnvelope > MASTER_COMPRESS_THRESHOLD) {
            (MASTER_COMPRESS_THRESHOLD / masterEnvelope).pow(0.32)
        } else {
            1.0
        }
        return StereoFrame(
            softLimit(outLeft * musicSensitiveTrim * startEnvelope),
            softLimit(outRight * musicSensitiveTrim * startEnvelope),
        )
    }

    private fun voiceSample(voice: Voice): StereoFrame {
        // wrap subtracts 2π once, which keeps phase in range while a voice's frequency stays below
        // the sample rate.
        voice.phase = wrap(voice.phase + TWO_PI * voice.frequency / sampleRate)
        voice.detunedPhase = wrap(
            voice.detunedPhase + TWO_PI * voice.frequency * (1.0 + voice.detuneRatio) / sampleRate,
        )
        val time = voice.age.toDouble() / sampleRate
        // Release stays at 1 while held, then falls linearly to 0 over releaseSamples and is eased
        // by smoothStep.
        val releaseProgress = if (voice.age <= voice.durationSamples) {
            1.0
        } else {
            1.0 - (voice.age - voice.durationSamples).toDouble() / releaseSamples(voice.kind)
        }.coerceIn(0.0, 1.0)
        val release = smoothStep(releaseProgress)

        val frame = when (voice.kind) {
            // Keys put the body mostly left and the detuned shimmer mostly right, decaying with a
            // 1.45 to 2.5 s time constant.
            VoiceKind.KEY -> {
                val attack = smoothStep((time / 0.075).coerceIn(0.0, 1.0))
                val decay = exp(-time / (1.45 + 1.05 * depth))
                val fundamental = sin(voice.phase)
                val bell = sin(2.0 * voice.phase) * (0.095 + 0.045 * brightness)
                val upper = sin(3.0 * voice.phase) * 0.025
                val shimmer = sin(voice.detunedPhase) * 0.82 + sin(2.0 * voice.detunedPhase) * 0.075
                val body = fundamental * 0.76 + bell + upper
                val amount = attack * decay * release * voice.velocity * 0.18
                StereoFrame(
                    left = amount * (body * 0.78 + shimmer * 0.22),
                    right = amount * (body * 0.22 + shimmer * 0.78),
                )
            }
            // Pads swell over 1.35 s and fade slowly, with gain falling from 0.064 to 0.052 as
            // depth rises.
            VoiceKind.PAD -> {
                val attack = smoothStep((time / 1.35).coerceIn(0.0, 1.0))
                val decay = exp(-time / 12.0)
                val low = sin(voice.phase) * 0.76 + sin(2.0 * voice.phase) * 0.12
                val high = sin(voice.detunedPhase) * 0.80 + sin(3.0 * voice.detunedPhase) * 0.045
                val amount = attack * decay * release * voice.velocity * (0.064 - 0.012 * depth)
                StereoFrame(
                    left = amount * (low * 0.64 + high * 0.36),
                    right = amount * (low * 0.36 + high * 0.64),
                )
            }
            // Bass is identical in both channels before panning.
            VoiceKind.BASS -> {
                val attack = smoothStep((time / 0.32).coerceIn(0.0, 1.0))
                val decay = exp(-time / (3.8 + 2.4 * depth))
                val tone = sin(voice.phase) * 0.88 + sin(2.0 * voice.phase) * 0.06
                val amount = attack * decay * release * voice.velocity * 0.10
                StereoFrame(tone * amount, tone * amount)
            }
            VoiceKind.GLOW -> {
                val attack = smoothStep((time / 0.12).coerceIn(0.0, 1.0))
                val decay = exp(-time / (2.4 + 1.2 * depth))
                val tone = sin(voice.phase) * 0.84 +
                    sin(2.0 * voice.phase) * 0.075 +
                    sin(4.0 * voice.phase) * 0.018
                val amount = attack * decay * release * voice.velocity * (0.11 + 0.025 * brightness)
                // Glow is slightly quieter on the left than on the right.
                StereoFrame(tone * amount * 0.82, tone * amount)
            }
        }
        // Equal-power panning: pan 0 gives about 0.707 per side, and pan -0.45 gives 0.851 left
        // and 0.524 right.
        val leftPan = sqrt((1.0 - voice.pan) * 0.5)
        val rightPan = sqrt((1.0 + voice.pan) * 0.5)
        return StereoFrame(frame.left * leftPan, frame.right * rightPan)
    }

    /**
     * Used both for the fade shape and for voice removal, so the two always agree.
     */
    private fun releaseSamples(kind: VoiceKind): Int = when (kind) {
        VoiceKind.KEY -> (sampleRate * 1.10).roundToInt()
        VoiceKind.PAD -> (sampleRate * 3.00).roundToInt()
        VoiceKind.BASS -> (sampleRate * 2.40).roundToInt()
        VoiceKind.GLOW -> (sampleRate * 2.10).roundToInt()
    }

    private fun reverbTap(buffer: DoubleArray, writeIndex: Int, seconds: Double): Double {
        // Because delay is at most lastIndex, adding buffer.size keeps the read index
        // non-negative.
        val delay = (sampleRate * seconds).roundToInt().coerceIn(1, buffer.lastIndex)
        return buffer[(writeIndex - delay + buffer.size) % buffer.size]
    }

    private fun removeDcLeft(input: Double): Double {
        // First-order DC blocker: output equals input minus previous input, plus 0.995 times the
        // previous output.
        dcOutputLeft = input - dcInputLeft + DC_BLOCK_COEFFICIENT * dcOutputLeft
        dcInputLeft = input
        return dcOutputLeft
    }

    private fun removeDcRight(input: Double): Double {
        dcOutputRight = input - dcInputRight + DC_BLOCK_COEFFICIENT * dcOutputRight
        dcInputRight = input
        return dcOutputRight
    }

    /**
     * Normalised tanh, so an input of 1 maps to 0.84 and large inputs approach about 0.96 before
     * toPcm clamps to 0.94.
     */
    private fun softLimit(value: Double): Double =
        kotlin.math.tanh(value * LIMITER_DRIVE) / kotlin.math.tanh(LIMITER_DRIVE) * 0.84

    private fun toPcm(value: Double): Short = (value.coerceIn(-0.94, 0.94) * Short.MAX_VALUE).roundToInt().toShort()

    /**
     * Eases 0 to 1 with flat ends, e.g. 0.25 maps to about 0.156.
     */
    private fun smoothStep(value: Double): Double = value * value * (3.0 - 2.0 * value)

    /**
     * Produces a repeatable 16-degree melody per seed: each chord boundary re-picks 0, 2 or 4,
     * other steps walk by -1, 0 or +1 within 0 to 7, and the last step is 0.
     */
    private fun makePattern(seed: Long): IntArray {
        val patternRandom = Random(seed)
        val steps = IntArray(PATTERN_STEPS)
        var current = intArrayOf(0, 2, 4)[patternRandom.nextInt(3)]
        for (index in steps.indices) {
            current = when {
                index == steps.lastIndex -> 0
                index % CHORD_STEPS == 0 -> intArrayOf(0, 2, 4)[patternRandom.nextInt(3)]
                else -> (current + intArrayOf(-1, 0, 1)[patternRandom.nextInt(3)]).coerceIn(0, 7)
            }
            steps[index] = current
        }
        return steps
    }

    /**
     * MIDI 69 maps to 440 Hz and each 12 steps doubles or halves the frequency, e.g. 57 maps to
     * 220 Hz.
     */
    private fun midiToHz(midi: Int): Double = 440.0 * 2.0.pow((midi - 69.0) / 12.0)

    private fun wrap(value: Double): Double = if (value >= TWO_PI) value - TWO_PI else value

    /**
     * Modulo with a non-negative result for a positive divisor, e.g. -3 positiveMod 5 is 2.
     */
    private infix fun Long.positiveMod(other: Long): Long = ((this % other) + other) % other

    private data class StereoFrame(val left: Double, val right: Double)

    private enum class VoiceKind { KEY, PAD, BASS, GLOW }

    /**
     * phase, detunedPhase and age advance once per rendered frame.
     */
    private data class Voice(
        val frequency: Double,
        val durationSamples: Int,
        val velocity: Double,
        val kind: VoiceKind,
        val pan: Double,
        val detuneRatio: Double,
        var phase: Double = 0.0,
        var detunedPhase: Double = 1.1623892818282235,
        var age: Int = 0,
    )

    companion object {
        private const val TWO_PI = PI * 2.0
        /**
         * Four steps make a chord, sixteen a pattern section, and sixty-four a phrase of four
         * sections.
         */
        private const val PATTERN_STEPS = 16
        private const val CHORD_STEPS = 4
        private const val PHRASE_STEPS = 64
        private const val MAX_VOICES = 28
        private const val DETUNE_RATIO = 0.0018
        private const val DC_BLOCK_COEFFICIENT = 0.995
        private const val START_FADE_SECONDS = 0.75
        private const val MUSICAL_CONTROL_SMOOTH_SECONDS = 26.0
        private const val TIMBRE_CONTROL_SMOOTH_SECONDS = 38.0
        private const val MASTER_ATTACK = 0.004
        private const val MASTER_RELEASE = 0.00004
        private const val MASTER_COMPRESS_THRESHOLD = 0.34
        private const val LIMITER_DRIVE = 1.35

        /**
         * Note spacings measured in beats; index chosen by seed bits from 12 upward.
         */
        private val RHYTHM_PATTERNS = arrayOf(
            doubleArrayOf(1.0, 1.0, 2.0, 1.0, 1.0, 2.0, 2.0, 1.0),
            doubleArrayOf(1.5, 0.5, 2.0, 1.0, 1.0, 2.0, 1.0, 1.0),
            doubleArrayOf(2.0, 1.0, 1.0, 2.0, 2.0, 1.0, 1.0, 2.0),
        )
        /**
         * Semitone offsets added to the chord root, one per chord change.
         */
        private val CHORD_PROGRESSIONS = arrayOf(
            intArrayOf(0, 5, 3, 7),
            intArrayOf(0, 3, 5, 0),
            intArrayOf(0, 7, 5, 3),
        )
        /**
         * Semitone intervals stacked above the chord root, selected by the same scaleIndex as the
         * scale.
         */
        private val CHORD_VOICINGS = arrayOf(
            intArrayOf(0, 3, 7, 14),
            intArrayOf(0, 5, 7, 14),
            intArrayOf(0, 3, 7, 10),
        )
        private val SCALES = arrayOf(
            intArrayOf(0, 2, 3, 7, 9),
            intArrayOf(0, 2, 5, 7, 9),
            intArrayOf(0, 3, 5, 7, 10),
        )
    }
}
