/*
 * Handles the GATT events for one connection attempt: a successful connect raises connection
 * priority and schedules service discovery, then discovery builds an ordered list of
 * characteristics whose CCCD notifications are enabled one at a time. Progress through that list
 * lives in the shared subscriptionsRef and subscriptionIndex; each CCCD write callback advances
 * the index and starts the next entry. Once the required data subscription succeeds,
 * openCompleteSubscriptions is called, and the optional lead-off and battery entries continue
 * after it. Data notifications go into the notifications channel, while lead-off and battery
 * values go into the leadOff and batteryPercent atomics. The completed flag decides whether a
 * disconnect only closes the stream or fails the pending open.
 */
package com.jalromex.eegdream.eeg.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.channels.Channel

internal class OpenGattCallback(
    private val transport: AndroidBleTgamTransport,
    private val completed: AtomicBoolean,
    private val notifications: Channel<ByteArray>,
    private val continuation: CancellableContinuation<TgamTransportConnection>,
    private val gattRef: Ref.ObjectRef<BluetoothGatt?>,
    private val config: BluetoothConnectionConfig,
    private val subscriptionsRef: Ref.ObjectRef<List<AndroidBleTgamTransport.GattSubscription>>,
    private val subscriptionIndex: Ref.IntRef,
    private val leadOff: AtomicReference<Boolean?>,
    private val batteryPercent: AtomicReference<Int?>,
) : BluetoothGattCallback() {
    @Deprecated("Used on Android 12 and lower")
    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        // Older platforms deliver the payload on the characteristic itself, so this forwards it to
        // the three-argument overload; a null value becomes an empty array, and for lead-off that
        // makes the status byte null.
        onCharacteristicChanged(gatt, characteristic, characteristic.value ?: ByteArray(0))
    }

    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        when {
            // Any non-success status fails the open whatever newState reports; states other than
            // connected or disconnected fall through with no action.
            status != BluetoothGatt.GATT_SUCCESS -> openFail(
                completed = completed,
                notifications = notifications,
                transport = transport,
                continuation = continuation,
                gattRef = gattRef,
                reason = "GATT connection failed ($status)",
            )

            newState == BluetoothProfile.STATE_CONNECTED -> {
                gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)
                // Discovery is scheduled through the transport, and a failure there is routed to
                // ServiceDiscoveryCallback, which fails the open with the reason it receives.
                transport.scheduleServiceDiscovery(
                    gatt = gatt,
                    completed = completed,
                    onFailure = ServiceDiscoveryCallback(
                        completed = completed,
                        notifications = notifications,
                        transport = transport,
                        continuation = continuation,
                        gattRef = gattRef,
                    ),
                )
            }

            newState == BluetoothProfile.STATE_DISCONNECTED -> {
                // Once completed is set, the connection has already been handed out, so a
                // disconnect only closes the channel to end the data stream; before that, it
                // counts as a failed open.
                if (completed.get()) {
                    notifications.close()
                } else {
                    openFail(
                        completed = completed,
                        notifications = notifications,
                        transport = transport,
                        continuation = continuation,
                        gattRef = gattRef,
                        reason = "GATT disconnected before notifications were enabled",
                    )
                }
            }
        }
    }

    @SuppressLint("MissingPermission")
    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            openFail(
                completed = completed,
                notifications = notifications,
                transport = transport,
                continuation = continuation,
                gattRef = gattRef,
                reason = "GATT service discovery failed ($status)",
            )
            return
        }
        // UUID.fromString throws IllegalArgumentException on a malformed configured string.
        val service = gatt.getService(UUID.fromString(config.serviceUuid))
        val target = service?.getCharacteristic(UUID.fromString(config.characteristicUuid))
        // The target is null when either the service or the characteristic is missing, and both
        // cases fail the open.
        if (target == null) {
            openFail(
                completed = completed,
                notifications = notifications,
                transport = transport,
                continuation = continuation,
                gattRef = gattRef,
                reason = "Selected GATT characteristic is unavailable",
            )
            return
        }
        // Lead-off is looked up in the same service as the data characteristic and is kept only if
        // it has a CCCD and sets the notify or indicate property bit; the infix and binds tighter
        // than !=, so the mask is tested before the comparison.
        val leadOffCharacteristic = service
            ?.getCharacteristic(UUID.fromString(Ads1299BleProfile.LEAD_OFF_CHARACTERISTIC_UUID))
            ?.takeIf { characteristic ->
                characteristic.getDescriptor(AndroidBleTgamTransport.CCCD_UUID) != null &&
                    characteristic.properties and (
                        BluetoothGattCharacteristic.PROPERTY_NOTIFY or
                            BluetoothGattCharacteristic.PROPERTY_INDICATE
                        ) != 0
            }
        // Battery comes from its own service and passes the same CCCD and notify-or-indicate
        // filter.
        val batteryCharacteristic = gatt
            .getService(UUID.fromString(Ads1299BleProfile.BATTERY_SERVICE_UUID))
            ?.getCharacteristic(UUID.fromString(Ads1299BleProfile.BATTERY_LEVEL_CHARACTERISTIC_UUID))
            ?.takeIf { characteristic ->
                characteristic.getDescriptor(AndroidBleTgamTransport.CCCD_UUID) != null &&
                    characteristic.properties and (
                        BluetoothGattCharacteristic.PROPERTY_NOTIFY or
                            BluetoothGattCharacteristic.PROPERTY_INDICATE
                        ) != 0
            }
        // The required entry is always first, so index 0 is the data characteristic; with both
        // optional entries present the list has 3 entries, in the order data, lead-off, battery.
        subscriptionsRef.element = buildList {
            add(AndroidBleTgamTransport.GattSubscription(target, required = true))
            if (leadOffCharacteristic != null) {
                add(AndroidBleTgamTransport.GattSubscription(leadOffCharacteristic, required = false))
            }
            if (batteryCharacteristic != null) {
                add(AndroidBleTgamTransport.GattSubscription(batteryCharacteristic, required = false))
            }
        }
        subscriptionIndex.element = 0
        openStartNextSubscription(
            subscriptionIndex = subscriptionIndex,
            subscriptionsRef = subscriptionsRef,
            completed = completed,
            notifications = notifications,
            transport = transport,
            continuation = continuation,
            gattRef = gattRef,
            leadOff = leadOff,
            batteryPercent = batteryPercent,
            gatt = gatt,
        )
    }

    @SuppressLint("MissingPermission")
    override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
        if (descriptor.uuid != AndroidBleTgamTransport.CCCD_UUID) return
        // The current index tells which subscription this write belongs to; getOrNull yields null
        // once the index is past the end.
        val completedSubscription = subscriptionsRef.element.getOrNull(subscriptionIndex.element)
        if (status != BluetoothGatt.GATT_SUCCESS) {
            // A failed required write fails the open, while a failed optional write is skipped by
            // advancing to the next entry.
            if (completedSubscription?.required == true) {
                openFail(
                    completed = completed,
                    notifications = notifications,
                    transport = transport,
                    continuation = continuation,
                    gattRef = gattRef,
                    reason = "EEG CCCD write failed ($status)",
                )
            } else {
                subscriptionIndex.element += 1
                openStartNextSubscription(
                    subscriptionIndex = subscriptionIndex,
                    subscriptionsRef = subscriptionsRef,
                    completed = completed,
                    notifications = notifications,
                    transport = transport,
                    continuation = continuation,
                    gattRef = gattRef,
                    leadOff = leadOff,
                    batteryPercent = batteryPercent,
                    gatt = gatt,
                )
            }
            return
        }
        subscriptionIndex.element += 1
        // Only the required entry triggers completion, so the open finishes without waiting for
        // the optional subscriptions.
        if (completedSubscription?.required == true) {
            openCompleteSubscriptions(completed, continuation, notifications, leadOff, batteryPercent, gatt)
        }
        // After the battery CCCD write succeeds, an explicit read is issued so that
        // onCharacteristicRead can record a level before any notification arrives; runCatching
        // discards any exception from the read.
        if (completedSubscription?.characteristic?.uuid?.toString()
                ?.equals(Ads1299BleProfile.BATTERY_LEVEL_CHARACTERISTIC_UUID, ignoreCase = true) == true
        ) {
            runCatching { gatt.readCharacteristic(completedSubscription.characteristic) }
        }
        openStartNextSubscription(
            subscriptionIndex = subscriptionIndex,
            subscriptionsRef = subscriptionsRef,
            completed = completed,
            notifications = notifications,
            transport = transport,
            continuation = continuation,
            gattRef = gattRef,
            leadOff = leadOff,
            batteryPercent = batteryPercent,
            gatt = gatt,
        )
    }

    override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
    ) {
        when {
            // A copy is queued so the channel holds its own array; trySend does not suspend, and
            // its result is ignored when the channel is full or closed.
            characteristic.uuid.toString().equals(config.characteristicUuid, ignoreCase = true) ->
                notifications.trySend(value.copyOf())

            // The first byte is masked to an unsigned 0..255 status (byte -1 becomes 255), and the
            // previous lead-off value is passed along with it.
            characteristic.uuid.toString()
                .equals(Ads1299BleProfile.LEAD_OFF_CHARACTERISTIC_UUID, ignoreCase = true) ->
                leadOff.set(
                    Ads1299BleProfile.leadOffFromFirmwareStatus(
                        status = value.firstOrNull()?.toInt()?.and(0xff),
                        previous = leadOff.get(),
                    ),
                )

            characteristic.uuid.toString()
                .equals(Ads1299BleProfile.BATTERY_LEVEL_CHARACTERISTIC_UUID, ignoreCase = true) ->
                batteryPercent.set(Ads1299BleProfile.batteryPercentFromFirmware(value))
        }
    }

    @Deprecated("Used on Android 12 and lower")
    override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
        onCharacteristicRead(gatt, characteristic, characteristic.value ?: ByteArray(0), status)
    }

    override fun onCharacteristicRead(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
        status: Int,
    ) {
        // Only successful reads of the battery level update batteryPercent; every other read is
        // ignored.
        if (
            status == BluetoothGatt.GATT_SUCCESS &&
            characteristic.uuid.toString().equals(Ads1299BleProfile.BATTERY_LEVEL_CHARACTERISTIC_UUID, ignoreCase = true)
        ) {
            batteryPercent.set(Ads1299BleProfile.batteryPercentFromFirmware(value))
        }
    }

}
