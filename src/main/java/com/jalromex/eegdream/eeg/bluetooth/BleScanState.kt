/*
 * Tracks a BLE device scan from idle through completion or failure.
 */
package com.jalromex.eegdream.eeg.bluetooth

enum class BleScanState { IDLE, SCANNING, COMPLETE, ERROR }
