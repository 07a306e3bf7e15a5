/*
 * Functional interface for reading the current time in milliseconds, so lambdas can implement it.
 */
package com.jalromex.eegdream.eeg

fun interface UtcClock {
    fun nowMillis(): Long
}
