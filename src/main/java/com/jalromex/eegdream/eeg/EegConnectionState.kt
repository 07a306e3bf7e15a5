/*
 * Statuses an EEG source reports: link states plus Bluetooth, permission and setup failures.
 */
package com.jalromex.eegdream.eeg

enum class EegConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    RECONNECTING,
    BLUETOOTH_UNAVAILABLE,
    BLUETOOTH_OFF,
    PERMISSION_REQUIRED,
    NO_BLE_DEVICES,
    CONFIGURATION_REQUIRED,
    ERROR
}
