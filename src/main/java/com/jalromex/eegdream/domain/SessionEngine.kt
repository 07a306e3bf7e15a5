/*
 * Runs at most one session at a time: start resets the counters and moves the snapshot to RUNNING,
 * accept tallies incoming samples, tick advances the elapsed time, and stop builds a summary and
 * returns the snapshot to its idle default. Samples sent while not running are dropped, and stop
 * or currentSummary throw when no session is running. The counters are shared by accept and
 * currentSummary and are cleared only by start.
 */
package com.jalromex.eegdream.domain

class SessionEngine {
    private var attentionTotal = 0L
    private var meditationTotal = 0L
    private var poorSamples = 0
    private var validSamples = 0
    private val stateCounts = mutableMapOf<BrainState, Int>()

    var snapshot = SessionSnapshot()
        private set

    fun start(sessionId: String, nowUtcMillis: Long, durationLimitSeconds: Long?): SessionSnapshot {
        // Starting again while a session runs throws IllegalStateException; the resets below keep
        // a previous session's totals out of the new one.
        check(snapshot.phase == SessionPhase.IDLE) { "A session is already running" }
        attentionTotal = 0
        meditationTotal = 0
        poorSamples = 0
        validSamples = 0
        stateCounts.clear()
        snapshot = SessionSnapshot(
            phase = SessionPhase.RUNNING,
            sessionId = sessionId,
            startUtcMillis = nowUtcMillis,
            elapsedSeconds = 0,
            durationLimitSeconds = durationLimitSeconds,
        )
        return snapshot
    }

    fun accept(sample: EegSample) {
        if (snapshot.phase != SessionPhase.RUNNING) return
        val state = SignalInterpreter.stateFor(sample)
        // Poor-signal samples are only counted, so they never affect the averages or the dominant
        // state.
        if (state == BrainState.SIGNAL_ISSUE) {
            poorSamples += 1
            return
        }
        attentionTotal += sample.attention
        meditationTotal += sample.meditation
        validSamples += 1
        stateCounts[state] = (stateCounts[state] ?: 0) + 1
    }

    fun tick(nowUtcMillis: Long): SessionTick {
        if (snapshot.phase != SessionPhase.RUNNING) return SessionTick(snapshot)
        val startedAt = requireNotNull(snapshot.startUtcMillis)
        // Integer division truncates, so 2,999 ms gives 2 seconds, and a clock earlier than the
        // start gives 0.
        val elapsed = ((nowUtcMillis - startedAt) / 1_000).coerceAtLeast(0)
        snapshot = snapshot.copy(elapsedSeconds = elapsed)
        val limit = snapshot.durationLimitSeconds
        // With a limit of 60, the tick where elapsed reaches 60 stops the session, so the returned
        // tick carries the idle snapshot set by stop.
        val summary = if (limit != null && elapsed >= limit) stop(nowUtcMillis) else null
        return SessionTick(snapshot, summary)
    }

    fun stop(nowUtcMillis: Long): SessionSummary {
        check(snapshot.phase == SessionPhase.RUNNING) { "No session is running" }
        val summary = currentSummary(nowUtcMillis)
        snapshot = SessionSnapshot()
        return summary
    }

    fun currentSummary(nowUtcMillis: Long): SessionSummary {
        check(snapshot.phase == SessionPhase.RUNNING) { "No session is running" }
        val sessionId = requireNotNull(snapshot.sessionId)
        val startedAt = requireNotNull(snapshot.startUtcMillis)
        val duration = ((nowUtcMillis - startedAt) / 1_000).coerceAtLeast(0)
        val endedAt = nowUtcMillis.coerceAtLeast(startedAt)
        // Averages truncate: a total of 250 over 3 samples gives 83.
        val averageAttention = if (validSamples == 0) 0 else (attentionTotal / validSamples).toInt()
        val averageMeditation = if (validSamples == 0) 0 else (meditationTotal / validSamples).toInt()
        // On a tie, maxByOrNull keeps the first state in insertion order; with no valid samples
        // the result is AWAKE.
        val dominant = stateCounts.maxByOrNull { it.value }?.key ?: BrainState.AWAKE

        return SessionSummary(
            id = sessionId,
            startUtcMillis = startedAt,
            endUtcMillis = endedAt,
            durationSeconds = duration,
            averageAttention = averageAttention,
            averageMeditation = averageMeditation,
            validSampleCount = validSamples,
            poorSignalSampleCount = poorSamples,
            dominantState = dominant,
        )
    }
}
