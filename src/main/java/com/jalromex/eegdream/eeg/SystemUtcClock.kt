/*
 * UtcClock backed by System.currentTimeMillis, giving milliseconds since the Unix epoch.
 */
package com.jalromex.eegdream.eeg

object SystemUtcClock : UtcClock {
    override fun nowMillis(): Long = System.currentTimeMillis()
}
