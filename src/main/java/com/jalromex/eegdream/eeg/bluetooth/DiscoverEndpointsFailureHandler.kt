/*
 * Turns a failure message into a discovery failure: the message is wrapped in an IOException and
 * passed to the transport's finishDiscovery with the shared completion flag, continuation and GATT
 * reference, and no endpoints.
 */
package com.jalromex.eegdream.eeg.bluetooth

import android.bluetooth.BluetoothGatt
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

internal class DiscoverEndpointsFailureHandler(
    private val completed: AtomicBoolean,
    private val transport: AndroidBleTgamTransport,
    private val continuation: CancellableContinuation<List<TgamGattEndpoint>>,
    private val gatt: Ref.ObjectRef<BluetoothGatt?>,
) : (String) -> Unit {
    override fun invoke(message: String) {
        transport.finishDiscovery(
            completed = completed,
            continuation = continuation,
            gatt = gatt,
            endpoints = null,
            error = IOException(message),
        )
    }
}
