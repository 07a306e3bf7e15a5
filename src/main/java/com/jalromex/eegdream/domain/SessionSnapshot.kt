/*
 * State the engine exposes; the defaults describe an idle engine with no session.
 */
package com.jalromex.eegdream.domain

data class SessionSnapshot(
    val phase: SessionPhase = SessionPhase.IDLE,
    val sessionId: String? = null,
    val startUtcMillis: Long? = null,
    val elapsedSeconds: Long = 0,
    val durationLimitSeconds: Long? = null,
)
