/*
 * Runs as a collector over the data source's samples and, for each sample, updates AppViewModel's
 * shared state in three stages. Live readings and the sleep assessment are updated always, session
 * analysis only while the session engine is running, and the adaptive sleep journey only while
 * audio plays unpaused. The assessment from sleepDetector is computed once and passed to the
 * nightmare, dream-window and journey steps, so all of them judge the sample alike. The model's
 * lastSleepJourney fields carry over between samples, and they make profile and recovery changes
 * fire once per transition.
 */
package com.jalromex.eegdream.ui

import com.jalromex.eegdream.domain.SessionPhase
import com.jalromex.eegdream.domain.SleepJourneyStage
import com.jalromex.eegdream.eeg.EegDataSource
import com.jalromex.eegdream.ui.AppViewModel.Companion.MIN_AUDIO_VOLUME
import com.jalromex.eegdream.ui.AppViewModel.Companion.RECENT_SAMPLE_COUNT
import com.jalromex.eegdream.ui.AppViewModel.Companion.RECOVERY_VOLUME_REDUCTION

import kotlinx.coroutines.flow.update

/**
 * Feeds each sample to the live state, to the running session and to the playing sleep audio.
 */
internal suspend fun EegDataSource.collectSamples(model: AppViewModel) {
    samples.collect { sample ->
        val assessment = model.sleepDetector.accept(sample)
        model.mutableState.update {
            // recentSamples is a rolling window of at most RECENT_SAMPLE_COUNT samples, with the
            // newest last.
            it.copy(
                latestSample = sample,
                recentSamples = (it.recentSamples + sample).takeLast(RECENT_SAMPLE_COUNT),
                sleepAssessment = assessment,
                brainState = assessment.state,
            )
        }

        if (model.sessionEngine.snapshot.phase == SessionPhase.RUNNING) {
            // One timestamp is taken before the steps, so the persisted chunk and the session
            // artifacts share the same now.
            val now = model.clock.nowMillis()
            model.sessionEngine.accept(sample)
            // The recorder returns null until a chunk is ready, and only then is anything
            // persisted.
            model.longSessionRecorder.accept(sample)?.let { chunk -> model.persistWaveformChunk(chunk, now) }
            val nightmare = model.nightmareDetector.accept(sample, assessment)
            // Only a newly opened event is appended, so the list grows once per event, and state
            // receives a copy of it.
            nightmare.newEvent?.let(model.sessionNightmareEvents::add)
            val dreamWindowFound = model.possibleDreamDetector.accept(sample, assessment)
            val artifacts = model.currentSessionArtifacts(now)
            model.mutableState.update {
                it.copy(
                    nightmareAssessment = nightmare,
                    nightmareEvents = model.sessionNightmareEvents.toList(),
                    dreamWindows = if (dreamWindowFound) it.dreamWindows + sample.timestampUtcMillis else it.dreamWindows,
                    betaWavePoints = artifacts.betaWavePoints,
                    activitySegments = artifacts.activitySegments,
                )
            }
            // This runs after the state update, so the new dream window is already in state when
            // the soundscape starts.
            if (dreamWindowFound) model.startAutomaticDreamSoundscape(now)
        }

        // Audio state is read once per sample. No journey step runs while audio is inactive or
        // paused.
        val audio = model.audioController.state.value
        if (audio.isActive && !audio.isPaused) {
            model.audioController.updateBrainwave(sample)
            model.audioWindowSamples += sample
            val journey = model.sleepJourneyController.accept(sample, model.adaptiveAudioPlayedSeconds, assessment)
            model.mutableState.update { it.copy(sleepJourney = journey) }
            // setProfile is called only when the profile differs from the previous sample's
            // profile, not on every sample.
            if (journey.profile != model.lastSleepJourneyProfile) {
                model.audioController.setProfile(journey.profile)
            }
            // Entering recovery also eases the volume down, never below the floor.
            if (
                journey.stage == SleepJourneyStage.GENTLE_RECOVERY &&
                model.lastSleepJourneyStage != SleepJourneyStage.GENTLE_RECOVERY
            ) {
                model.smoothlySetVolume((audio.volume - RECOVERY_VOLUME_REDUCTION).coerceAtLeast(MIN_AUDIO_VOLUME))
            }
            // These are stored after both checks, so the next sample compares against this
            // sample's values.
            model.lastSleepJourneyStage = journey.stage
            model.lastSleepJourneyProfile = journey.profile
        }
    }
}
