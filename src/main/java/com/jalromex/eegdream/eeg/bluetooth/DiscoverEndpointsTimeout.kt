/*
 * Suspends for 15,000 ms, then reports a timeout to finishDiscovery as an IOException with the
 * shared flag, continuation and GATT reference. If the coroutine is cancelled during the delay,
 * finishDiscovery is never called.
 */
package com.jalromex.eegdream.eeg.bluetooth

import android.bluetooth.BluetoothGatt
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.delay

internal suspend fun discoverEndpointsTimeout(
    completed: AtomicBoolean,
    transport: AndroidBleTgamTransport,
    continuation: CancellableContinuation<List<TgamGattEndpoint>>,
    gatt: Ref.ObjectRef<BluetoothGatt?>,
) {
    delay(15_000)
    transport.finishDiscovery(
        completed = completed,
        continuation = continuation,
        gatt = gatt,
        endpoints = null,
        error = IOException("GATT connection timed out"),
    )
}
