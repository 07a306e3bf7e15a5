/*
 * Waits for the configured connect timeout, then reports "GATT connection timed out" through
 * openFail with the shared flag, channel, transport, continuation and GATT reference.
 */
package com.jalromex.eegdream.eeg.bluetooth

import android.bluetooth.BluetoothGatt
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay

internal suspend fun openTimeout(
    config: BluetoothConnectionConfig,
    completed: AtomicBoolean,
    notifications: Channel<ByteArray>,
    transport: AndroidBleTgamTransport,
    continuation: CancellableContinuation<TgamTransportConnection>,
    gatt: Ref.ObjectRef<BluetoothGatt?>,
) {
    // delay returns at once for zero or negative values, so such a config fails the open
    // immediately. Cancellation during the wait throws out of delay and skips openFail.
    delay(config.connectTimeoutMillis)
    openFail(
        completed = completed,
        notifications = notifications,
        transport = transport,
        continuation = continuation,
        gattRef = gatt,
        reason = "GATT connection timed out",
    )
}
