/*
 * Turns a cancellation callback into a call to the transport's finishDiscovery, passing the shared
 * completion flag, continuation and GATT reference with neither endpoints nor an error; the
 * cancellation cause is ignored.
 */
package com.jalromex.eegdream.eeg.bluetooth

import android.bluetooth.BluetoothGatt
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

internal class DiscoverEndpointsCancelHandler(
    private val completed: AtomicBoolean,
    private val transport: AndroidBleTgamTransport,
    private val continuation: CancellableContinuation<List<TgamGattEndpoint>>,
    private val gatt: Ref.ObjectRef<BluetoothGatt?>,
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        transport.finishDiscovery(completed, continuation, gatt, endpoints = null, error = null)
    }
}
