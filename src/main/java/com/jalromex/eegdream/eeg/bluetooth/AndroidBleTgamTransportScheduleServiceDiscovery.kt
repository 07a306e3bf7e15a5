package com.jalromex.eegdream.eeg.bluetooth

import android.bluetooth.BluetoothGatt
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay

@Suppress("DEPRECATION")
internal suspend fun scheduleServiceDiscoveryAfterDelay(
    completed: AtomicBoolean,
    gatt: BluetoothGatt,
    onFailure: (String) -> Unit,
) {
    // Discovery starts only if nothing completed during the 350 ms wait.
    delay(350L)
    // A refused call (e.g. a SecurityException) counts as discovery not starting.
    if (!completed.get() && !runCatching { gatt.discoverServices() }.getOrDefault(false)) {
        onFailure("GATT service discovery could not start")
    }
}
