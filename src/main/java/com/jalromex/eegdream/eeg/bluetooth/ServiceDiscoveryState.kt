/*
 * Enumerates the states of service discovery, from idle through complete or failure.
 */
package com.jalromex.eegdream.eeg.bluetooth

enum class ServiceDiscoveryState {
    IDLE,
    DISCOVERING,
    COMPLETE,
    UNAVAILABLE,
    ERROR,
}
