/*
 * Holds counters and the latest readings for a TGAM stream. Every field has a default, so
 * TgamDiagnostics() starts at zero counts, with nullable fields set to null.
 */
package com.jalromex.eegdream.eeg.bluetooth

data class TgamDiagnostics(
    val bytesReceived: Long = 0,
    val packetsParsed: Long = 0,
    val sampleLossCount: Long = 0,
    val discardedBytes: Long = 0,
    val protocolErrors: Long = 0,
    val recentPacketFailureRate: Double = 0.0,
    val lastValidPacketUtcMillis: Long? = null,
    val latestPoorSignal: Int? = null,
    val latestSampleValid: Boolean = false,
    val batteryPercent: Int? = null,
    val reconnectAttempt: Int = 0,
    val lastErrorCategory: String? = null,
)
