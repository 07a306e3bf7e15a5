package com.jalromex.eegdream.eeg.bluetooth

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.channels.Channel
import android.bluetooth.BluetoothGatt

// Fails the pending connection with the reason reported while scheduling service discovery.
internal class ServiceDiscoveryCallback(
    private val completed: AtomicBoolean,
    private val notifications: Channel<ByteArray>,
    private val transport: AndroidBleTgamTransport,
    private val continuation: CancellableContinuation<TgamTransportConnection>,
    private val gattRef: Ref.ObjectRef<BluetoothGatt?>,
) : (String) -> Unit {
    /**
     * Used as the onFailure for scheduleServiceDiscovery. The reason it receives becomes the
     * open-failure reason unchanged.
     */
    override fun invoke(reason: String) {
        openFail(
            completed = completed,
            notifications = notifications,
            transport = transport,
            continuation = continuation,
            gattRef = gattRef,
            reason = reason,
        )
    }
}
