/*
 * Plays a generated sleep melody through an AudioTrack and keeps it following the latest EEG
 * sample and sleep profile. Every public call takes one lock, changes the shared playback state
 * flow, and forwards work to at most one MelodyPlaybackSession. Each session owns its track and a
 * render thread that writes PCM buffers and mixes in pulses when a stimulus is pending. A start or
 * resume counts only once that thread has written audible PCM to a playing track, within a
 * timeout. If no sound is confirmed on the default route, the session is rebuilt, with the
 * built-in speaker as the second route.
 */
package com.jalromex.eegdream.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import com.jalromex.eegdream.domain.EegSample
import com.jalromex.eegdream.domain.SleepAudioProfile
import com.jalromex.eegdream.eeg.ads1299.AlphaStimulusEvent
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class PhoneSpeakerAudioController(context: Context) : AudioController {

    private val appContext = context.applicationContext

    private val mutableState = MutableStateFlow(AudioPlaybackState())
    override val state: StateFlow<AudioPlaybackState> = mutableState

    /**
     * Guards session, latestSample and latestParameters, and makes each read-copy-write of the
     * state flow atomic across callers.
     */
    private val lock = Any()
    private var session: MelodyPlaybackSession? = null
    private var latestSample: EegSample? = null
    /**
     * Used when a new session is built, so a rebuilt session starts from the last mapped
     * parameters rather than the defaults.
     */
    private var latestParameters: BrainwaveMelodyParameters = BrainwaveMelodyMapper.defaultParameters()

    override fun start(): Boolean {
        synchronized(lock) {
            // An existing session is reused if it confirms sound; its counters and source stay as
            // they are. If it fails, it is stopped and replaced by a fresh session.
            session?.let { existingSession ->
                if (existingSession.resumeAndConfirm(START_CONFIRMATION_TIMEOUT_MILLIS)) {
                    mutableState.value = mutableState.value.copy(
                        isActive = true,
                        isPaused = false
                    )
                    return true
                }
                existingSession.stop()
                session = null
            }

            // This may block for up to two confirmation timeouts (2 × 900 ms) while the lock is
            // held, one per route attempt.
            val newSession = createConfirmedSession()
            if (newSession == null) return failStart()

            session = newSession
            // Only a newly built session resets the closed-loop counter and alpha frequency.
            mutableState.value = mutableState.value.copy(
                isActive = true,
                isPaused = false,
                source = AudioSource.PROCEDURAL_EEG_MELODY,
                closedLoopStimulusCount = 0,
                alphaFrequencyHz = null
            )
            return true
        }
    }

    override fun pause() {
        synchronized(lock) {
            // With no session this does nothing, and the state flow is left unchanged.
            session?.let { activeSession ->
                activeSession.pause()
                mutableState.value = mutableState.value.copy(isPaused = true)
            }
        }
    }

    override fun resume() {
        synchronized(lock) {
            session?.let { activeSession ->
                if (activeSession.resumeAndConfirm(START_CONFIRMATION_TIMEOUT_MILLIS)) {
                    mutableState.value = mutableState.value.copy(
                        isActive = true,
                        isPaused = false
                    )
                } else {
                    activeSession.stop()
                    session = createConfirmedSession()
                    mutableState.value = if (session != null) {
                        mutableState.value.copy(
                            isActive = true,
                            isPaused = false
                        )
                    } else {
                        mutableState.value.copy(
                            isActive = false,
                            isPaused = false
                        )
                    }
                }
            }
        }
    }

    override fun stop() {
        // The session is detached and the state is cleared inside the lock. The session is stopped
        // outside it, so the thread join of up to 350 ms does not block other callers.
        val currentSession = synchronized(lock) {
            val session = session
            this.session = null
            if (session == null) {
                mutableState.value = mutableState.value.copy(
                    isActive = false,
                    isPaused = false
                )
                // Non-local return from the inline synchronized block: it ends stop() with no
                // session to tear down.
                return
            }
            mutableState.value = mutableState.value.copy(
                isActive = false,
                isPaused = false
            )
            session
        }
        currentSession.stop()
    }

    override fun setVolume(value: Float) {
        synchronized(lock) {
            // Clamped to the 0..0.6 range, so 0.9 becomes 0.6 and -1 becomes 0. The stored value
            // is also applied to any session built later.
            val safeVolume = value.coerceIn(0f, MAX_VOLUME)
            mutableState.value = mutableState.value.copy(volume = safeVolume)
            session?.setVolume(safeVolume)
        }
    }

    override fun setProfile(profile: SleepAudioProfile) {
        synchronized(lock) {
            if (mutableState.value.profile != profile) {
                mutableState.value = mutableState.value.copy(profile = profile)
                // Remaps the last sample under the new profile. If there is no sample yet, or the
                // mapper returns null, profile-adjusted defaults are used instead.
                latestParameters = latestSample?.let { sample ->
                    BrainwaveMelodyMapper.from(sample, profile)
                } ?: BrainwaveMelodyMapper.defaultParameters().forProfile(profile)
                session?.update(latestParameters)
            }
        }
    }

    override fun updateBrainwave(sample: EegSample) {
        synchronized(lock) {
            // A sample the mapper rejects (null) is dropped whole; the previous sample and
            // parameters stay in effect.
            val parameters = BrainwaveMelodyMapper.from(
                sample = sample,
                profile = mutableState.value.profile
            ) ?: return
            latestSample = sample
            latestParameters = parameters
            session?.update(parameters)
            // The tempo is rounded for display, for example 62.5 bpm becomes 63.
            mutableState.value = mutableState.value.copy(
                melodyTempoBpm = parameters.tempoBpm.roundToInt(),
                melodyBand = parameters.dominantBand,
                melodySeed = parameters.seed
            )
        }
    }

    override fun triggerAlphaStimulus(event: AlphaStimulusEvent) {
        synchronized(lock) {
            val activeSession = session ?: return
            // Stimuli are ignored while stopped or paused, so the counter counts only pulses
            // requested during active playback.
            if (!mutableState.value.isActive || mutableState.value.isPaused) return
            activeSession.triggerAlphaStimulus()
            mutableState.value = mutableState.value.copy(
                closedLoopStimulusCount = mutableState.value.closedLoopStimulusCount + 1,
                alphaFrequencyHz = event.alphaFrequencyHz
            )
        }
    }

    /**
     * Clears only the reported counters; a pulse already queued in the session still plays.
     */
    override fun resetAlphaTracking() {
        synchronized(lock) {
            mutableState.value = mutableState.value.copy(
                closedLoopStimulusCount = 0,
                alphaFrequencyHz = null
            )
        }
    }

    override fun isSpeakerModeActive(): Boolean =
        synchronized(lock) { session?.isOnBuiltInSpeaker() == true }

    private fun failStart(): Boolean {
        mutableState.value = mutableState.value.copy(
            isActive = false,
            isPaused = false
        )
        return false
    }

    /**
     * Tries the default route first, then the built-in speaker. A construction error or a failed
     * confirmation moves on to the next route, and a failed candidate is stopped so its track is
     * freed.
     */
    private fun createConfirmedSession(): MelodyPlaybackSession? {
        for (preferBuiltInSpeaker in OUTPUT_ROUTE_ATTEMPTS) {
            val candidate = runCatching {
                createMelodySession(
                    parameters = latestParameters,
                    preferBuiltInSpeaker = preferBuiltInSpeaker
                )
            }.getOrNull() ?: continue

            if (candidate.resumeAndConfirm(START_CONFIRMATION_TIMEOUT_MILLIS)) {
                return candidate
            }
            candidate.stop()
        }
        return null
    }

    private fun createMelodySession(
        parameters: BrainwaveMelodyParameters,
        preferBuiltInSpeaker: Boolean
    ): MelodyPlaybackSession {
        val minBufferSizeBytes = AudioTrack.getMinBufferSize(
            SAMPLE_RATE,
            AudioFormat.CHANNEL_OUT_STEREO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        // A non-positive value means the platform reported an error for this format; check throws,
        // and createConfirmedSession catches it.
        check(minBufferSizeBytes > 0) { "Audio output is unavailable" }

        val audioTrack = AudioTrack.Builder()
            .setAudioAttributes(playbackAttributes())
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(SAMPLE_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                    .build()
            )
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_NONE)
            .setBufferSizeInBytes(maxOf(minBufferSizeBytes, 8 * 1024))
            .build()

        check(audioTrack.state == AudioTrack.STATE_INITIALIZED) {
            "AudioTrack initialization failed"
        }
        // The track starts at the current clamped volume, so a rebuilt session keeps the user's
        // level.
        audioTrack.setVolume(mutableState.value.volume)
        if (preferBuiltInSpeaker) {
            // If no built-in speaker is listed, the track keeps the default route even on the
            // speaker attempt.
            builtInSpeaker()?.let { speaker -> audioTrack.preferredDevice = speaker }
        }
        return MelodyPlaybackSession(audioTrack, parameters)
    }

    private fun playbackAttributes(): AudioAttributes =
        AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build()

    private fun builtInSpeaker(): AudioDeviceInfo? =
        appContext.getSystemService(AudioManager::class.java)
            ?.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            ?.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }

    private class MelodyPlaybackSession(
        private val track: AudioTrack,
        initialParameters: BrainwaveMelodyParameters
    ) {
        /**
         * Cleared only by stop(); the render loop exits at the next buffer once it is false.
         */
        private val running = AtomicBoolean(true)
        private val paused = AtomicBoolean(false)
        private val started = AtomicBoolean(false)
        /**
         * Latest parameters, read by the render thread before each buffer; update() from other
         * threads only replaces the reference.
         */
        private val target = AtomicReference(initialParameters)
        /**
         * Holds the latch of the resumeAndConfirm call in progress, if any; the render thread
         * takes it and counts it down once.
         */
        private val playbackConfirmation = AtomicReference<CountDownLatch?>(null)
        /**
         * Set to 1 rather than incremented, so several triggers before the next buffer start a
         * single pulse.
         */
        private val pendingAlphaStimuli = AtomicInteger(0)
        /**
         * Daemon, so it does not keep the process alive; its slightly raised priority favours
         * steady buffer writes.
         */
        private val thread = Thread(::renderLoop, "eeg-sleep-melody").apply {
            isDaemon = true
            priority = Thread.NORM_PRIORITY + 1
        }

        fun update(parameters: BrainwaveMelodyParameters) {
            target.set(parameters)
        }

        fun triggerAlphaStimulus() {
            pendingAlphaStimuli.set(1)
        }

        // Starts playback and waits until the render thread has written audible PCM to a playing track.
        fun resumeAndConfirm(timeoutMillis: Long): Boolean {
            val confirmation = CountDownLatch(1)
            playbackConfirmation.set(confirmation)
            // The thread is started at most once; later calls only replay the track.
            val playStarted = runCatching {
                track.play()
                paused.set(false)
                if (started.compareAndSet(false, true)) thread.start()
            }.isSuccess
            if (!playStarted) {
                // compareAndSet clears only this call's latch, leaving a newer call's latch in
                // place.
                playbackConfirmation.compareAndSet(confirmation, null)
                return false
            }

            val confirmed = runCatching {
                confirmation.await(timeoutMillis, TimeUnit.MILLISECONDS)
            }.getOrDefault(false)
            // After a timeout, clearing the latch makes later buffers skip the countdown for this
            // finished call.
            playbackConfirmation.compareAndSet(confirmation, null)
            return confirmed
        }

        private fun confirmPlayback(samples: ShortArray, writtenSampleCount: Int) {
            if (
                writtenSampleCount > 0 &&
                track.playState == AudioTrack.PLAYSTATE_PLAYING &&
                containsAudiblePcm(samples, writtenSampleCount)
            ) {
                // getAndSet(null) makes sure each latch is counted down at most once, even if
                // several buffers pass the check.
                playbackConfirmation.getAndSet(null)?.countDown()
            }
        }

        fun pause() {
            paused.set(true)
            runCatching { track.pause() }
        }

        /**
         * Once the thread has started it owns the track and releases it in renderLoop's finally
         * block. Only a track whose thread never ran is released here.
         */
        fun stop() {
            running.set(false)
            paused.set(false)
            playbackConfirmation.getAndSet(null)?.countDown()
            runCatching { track.pause() }
            runCatching { track.flush() }
            runCatching { track.stop() }
            if (!started.get()) {
                runCatching { track.release() }
            }
            // The interrupt wakes the thread from the 20 ms paused sleep. The join is bounded and
            // skipped when stop runs on the render thread, where it would wait on itself.
            thread.interrupt()
            if (started.get() && Thread.currentThread() !== thread) {
                runCatching { thread.join(RELEASE_WAIT_MILLIS) }
            }
        }

        fun setVolume(value: Float) {
            runCatching { track.setVolume(value) }
        }

        // The routed device is the actual output; the preferred one stands in until routing is known.
        fun isOnBuiltInSpeaker(): Boolean =
            track.playState == AudioTrack.PLAYSTATE_PLAYING &&
                (track.routedDevice ?: track.preferredDevice)?.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER

        private fun renderLoop() {
            val generator = SleepMelodyGenerator(
                sampleRate = SAMPLE_RATE,
                initial = target.get()
            )
            val alphaPulse = PinkNoisePulseGenerator(SAMPLE_RATE)
            // 480 frames × 2 channels = 960 shorts, 10 ms of audio per write at 48 kHz.
            val samples = ShortArray(FRAMES_PER_BUFFER * CHANNELS)
            try {
                while (running.get()) {
                    // While paused, it polls every 20 ms without writing, so the paused track gets
                    // no new data.
                    if (paused.get()) {
                        Thread.sleep(20L)
                        continue
                    }

                    generator.updateTarget(target.get())
                    generator.fillStereo(samples)
                    // Takes the pending flag back down to zero and starts a pulse only if it was
                    // set.
                    if (pendingAlphaStimuli.getAndUpdate { count -> maxOf(0, count - 1) } > 0) {
                        alphaPulse.start()
                    }
                    alphaPulse.mixIntoStereo(samples)
                    val writtenSampleCount = track.write(samples, 0, samples.size, AudioTrack.WRITE_BLOCKING)
                    // A negative count is an AudioTrack error code; the loop ends and the track is
                    // released.
                    if (writtenSampleCount < 0) break
                    confirmPlayback(samples, writtenSampleCount)
                }
            } catch (_: InterruptedException) {
                // Restores the interrupt flag that the catch cleared, before the finally block
                // releases the track.
                Thread.currentThread().interrupt()
            } finally {
                runCatching { track.release() }
            }
        }
    }

    companion object {
        private const val SAMPLE_RATE = 48_000
        private const val CHANNELS = 2
        private const val FRAMES_PER_BUFFER = 480
        private const val AUDIO_BUFFER_FRAMES = 2048
        private const val MAX_VOLUME = 0.6f
        private const val START_CONFIRMATION_TIMEOUT_MILLIS = 900L
        /**
         * Upper bound on how long stop() waits for the render thread to finish and release the
         * track.
         */
        private const val RELEASE_WAIT_MILLIS = 350L

        // First try the default route, then force the built-in speaker.
        private val OUTPUT_ROUTE_ATTEMPTS = booleanArrayOf(false, true)
    }
}
