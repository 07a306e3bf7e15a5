/*
 * On cancellation, ignoring the cause, closes the notification channel and then disconnects and
 * closes any GATT held in the reference. runCatching swallows exceptions, so close still runs
 * after a disconnect that fails.
 */
package com.jalromex.eegdream.eeg.bluetooth

import android.bluetooth.BluetoothGatt
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.Channel

internal class OpenCancelHandler(
    private val notifications: Channel<ByteArray>,
    private val transport: AndroidBleTgamTransport,
    private val gatt: Ref.ObjectRef<BluetoothGatt?>,
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        notifications.close()
        @Suppress("MissingPermission")
        runCatching { gatt.element?.disconnect() }
        @Suppress("MissingPermission")
        runCatching { gatt.element?.close() }
    }
}
