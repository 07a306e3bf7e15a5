/*
 * Reads bytes into a caller buffer and can be closed; battery and lead-off default to null.
 */
package com.jalromex.eegdream.eeg.bluetooth

interface TgamTransportConnection {
    val batteryPercent: Int?
        get() = null

    val leadOff: Boolean?
        get() = null

    suspend fun read(buffer: ByteArray): Int

    suspend fun close()
}
