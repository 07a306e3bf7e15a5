/*
 * Whether Bluetooth can be used now, or what blocks it.
 */
package com.jalromex.eegdream.eeg.bluetooth

enum class BluetoothAccessState {
    READY,
    UNSUPPORTED,
    DISABLED,
    PERMISSION_REQUIRED,
}
