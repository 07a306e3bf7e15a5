/*
 * Ends a device scan when it is invoked with a cause, by passing the shared completion flag,
 * continuation, result map, scanner and current scan callback to the transport's
 * finishScanDevices. The cause itself is ignored.
 */
package com.jalromex.eegdream.eeg.bluetooth

import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

internal class ScanDevicesCancellation(
    private val completed: AtomicBoolean,
    private val transport: AndroidBleTgamTransport,
    private val continuation: CancellableContinuation<List<TgamDeviceInfo>>,
    private val results: ConcurrentHashMap<String, TgamDeviceInfo>,
    private val scanner: BluetoothLeScanner,
    private val callback: Ref.ObjectRef<ScanCallback?>,
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        // callback.element is read at invocation time, so a callback stored after this handler was
        // built is still passed.
        transport.finishScanDevices(completed, continuation, results, scanner, callback.element)
    }
}
