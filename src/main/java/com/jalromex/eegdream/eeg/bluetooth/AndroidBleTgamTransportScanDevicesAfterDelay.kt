/*
 * Ends a BLE device scan after a fixed wait by passing the scan's shared state (completion flag,
 * results map, continuation, scanner) to the transport's finishScanDevices.
 */
package com.jalromex.eegdream.eeg.bluetooth

import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.delay

@Suppress("DEPRECATION")
internal suspend fun scanDevicesAfterDelay(
    scanDurationMillis: Long,
    completed: AtomicBoolean,
    transport: AndroidBleTgamTransport,
    continuation: CancellableContinuation<List<TgamDeviceInfo>>,
    results: ConcurrentHashMap<String, TgamDeviceInfo>,
    scanner: BluetoothLeScanner?,
    callback: Ref.ObjectRef<ScanCallback?>,
) {
    // If the coroutine is cancelled during this wait, finishScanDevices is never called.
    delay(scanDurationMillis)
    // Reading callback.element only after the wait picks up a callback assigned once scanning
    // began.
    transport.finishScanDevices(
        completed = completed,
        continuation = continuation,
        results = results,
        scanner = scanner,
        callback = callback.element,
    )
}
