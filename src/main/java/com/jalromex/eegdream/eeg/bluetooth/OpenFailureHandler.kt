/*
 * Turns a failure message into a call to openFail, passing the shared completion flag,
 * notification channel, transport, connection continuation and GATT reference, with the message as
 * the reason.
 */
package com.jalromex.eegdream.eeg.bluetooth

import android.bluetooth.BluetoothGatt
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.channels.Channel

internal class OpenFailureHandler(
    private val completed: AtomicBoolean,
    private val notifications: Channel<ByteArray>,
    private val transport: AndroidBleTgamTransport,
    private val continuation: CancellableContinuation<TgamTransportConnection>,
    private val gatt: Ref.ObjectRef<BluetoothGatt?>,
) : (String) -> Unit {
    override fun invoke(message: String) {
        // The GATT reference is passed under the parameter name gattRef.
        openFail(
            completed = completed,
            notifications = notifications,
            transport = transport,
            continuation = continuation,
            gattRef = gatt,
            reason = message,
        )
    }
}
