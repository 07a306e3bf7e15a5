/*
 * Wraps the Android BLE APIs as a suspending transport that checks access, scans for devices,
 * lists a device's GATT endpoints and opens a notification stream. Each suspending operation turns
 * callback-driven work into one coroutine result with suspendCancellableCoroutine. An
 * AtomicBoolean `completed` is shared by the callback, the cancellation handler and a delayed
 * coroutine on `scope`, and every finisher guards on it, so only the first outcome resumes the
 * caller and later ones do nothing. Devices seen by a scan or resolved from a saved address are
 * cached in knownDevices, where discoverEndpoints and open look them up by address.
 */
package com.jalromex.eegdream.eeg.bluetooth

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.channels.Channel

class AndroidBleTgamTransport(context: Context) : TgamBluetoothTransport {
    /**
     * Only the application context is kept, so the transport does not hold on to the Context it
     * was given.
     */
    private val appContext = context.applicationContext
    /**
     * May be null; every use goes through `?.adapter` and maps a missing adapter to UNSUPPORTED or
     * an IOException.
     */
    private val bluetoothManager = appContext.getSystemService(BluetoothManager::class.java)
    /**
     * SupervisorJob keeps one failed timer coroutine from cancelling the scope or the other
     * coroutines launched on it.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Keyed by device address, which is also the runtimeDeviceId passed to discoverEndpoints and
     * open.
     */
    internal val knownDevices = ConcurrentHashMap<String, BluetoothDevice>()

    /**
     * Checks run in a fixed order: a missing adapter or LE feature gives UNSUPPORTED, then missing
     * permissions give PERMISSION_REQUIRED, and only then is the enabled flag read. A device with
     * Bluetooth off and no permission therefore reports PERMISSION_REQUIRED.
     */
    override suspend fun accessState(): BluetoothAccessState {
        val hasFeature = appContext.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
        val adapter = bluetoothManager?.adapter ?: return BluetoothAccessState.UNSUPPORTED
        if (!hasFeature) {
            return BluetoothAccessState.UNSUPPORTED
        }
        // From Android 12 (S), BLE needs the scan and connect runtime permissions; earlier
        // versions need fine location instead.
        val permissionsReady = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            hasPermission(Manifest.permission.BLUETOOTH_SCAN) &&
                hasPermission(Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        if (!permissionsReady) {
            return BluetoothAccessState.PERMISSION_REQUIRED
        }
        return if (adapter.isEnabled) BluetoothAccessState.READY else BluetoothAccessState.DISABLED
    }

    /**
     * The result holds bonded devices with a usable name plus anything added during the scan,
     * returned as a snapshot of a map keyed by address, so each address appears once and the order
     * is not fixed.
     */
    override suspend fun scanDevices(scanDurationMillis: Long): List<TgamDeviceInfo> {
        check(accessState() == BluetoothAccessState.READY) { "Bluetooth LE access is not ready" }
        val adapter = bluetoothManager?.adapter ?: throw IOException("Bluetooth adapter is unavailable")
        val scanner = adapter.bluetoothLeScanner ?: throw IOException("BLE scanner is unavailable")
        return suspendCancellableCoroutine { continuation ->
            val results = ConcurrentHashMap<String, TgamDeviceInfo>()
            val completed = AtomicBoolean(false)
            val callback = Ref.ObjectRef<ScanCallback?>()
            // Bonded devices are seeded with discoveredNow = false. A name of null or only spaces,
            // such as "  ", trims to nothing and the device is skipped.
            adapter.bondedDevices.mapNotNull { device ->
                val name = device.name?.trim()?.takeIf(String::isNotEmpty) ?: return@mapNotNull null
                knownDevices[device.address] = device
                device.address to TgamDeviceInfo(device.address, name, discoveredNow = false)
            }.forEach { (address, device) -> results[address] = device }

            // The callback sits in a holder so the callback itself, the cancellation handler and
            // the timer all pass the same instance to stopScan.
            callback.element = ScanDevicesScanCallback(
                completed, this, continuation, results, scanner, callback, AtomicBoolean(false),
            )
            // Registered before startScan, so a cancellation during startup still reaches the same
            // completed flag and scanner.
            continuation.invokeOnCancellation(
                ScanDevicesCancellation(completed, this, continuation, results, scanner, callback),
            )
            try {
                // A null filter list asks for every advertiser; low-latency mode trades battery
                // for faster results during the short scan.
                scanner.startScan(
                    null,
                    ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .build(),
                    callback.element,
                )
                // The wait runs on scope, not in the suspending caller, so this block returns
                // right away and the continuation stays suspended until a finisher resumes it.
                scope.launch {
                    scanDevicesAfterDelay(
                        scanDurationMillis, completed, this@AndroidBleTgamTransport, continuation, results, scanner, callback,
                    )
                }
            } catch (failure: Exception) {
                // If startScan throws, the scan ends with that exception; completed is then set,
                // so a later timer or callback does nothing.
                finishScanDevices(completed, continuation, results, scanner, callback.element, failure = failure)
            }
        }
    }

    internal fun finishScanDevices(
        completed: AtomicBoolean,
        continuation: CancellableContinuation<List<TgamDeviceInfo>>,
        results: ConcurrentHashMap<String, TgamDeviceInfo>,
        scanner: BluetoothLeScanner?,
        callback: ScanCallback?,
        failure: Exception? = null,
    ) {
        // Only the first of timeout, scan callback, cancellation or startup failure gets past this
        // line.
        if (!completed.compareAndSet(false, true)) return
        // Errors from stopScan are ignored so the continuation is still resumed.
        runCatching { scanner?.stopScan(callback) }
        // After cancellation the caller is not resumed, but the scan above is still stopped.
        if (!continuation.isActive) return
        if (failure != null) {
            continuation.resumeWithException(failure)
        } else {
            continuation.resume(results.values.toList())
        }
    }

    override suspend fun discoverEndpoints(runtimeDeviceId: String): List<TgamGattEndpoint> {
        check(accessState() == BluetoothAccessState.READY) { "Bluetooth LE access is not ready" }
        val device = requireKnownDevice(runtimeDeviceId)
        // Connects with autoConnect false over the LE transport; finishDiscovery disconnects and
        // closes the client whichever way the attempt ends.
        return suspendCancellableCoroutine { continuation ->
            val completed = AtomicBoolean(false)
            val gatt = Ref.ObjectRef<BluetoothGatt?>()
            // The handler is registered before connectGatt, so the gatt holder may still be null
            // when it runs; finishDiscovery handles that with safe calls.
            continuation.invokeOnCancellation(DiscoverEndpointsCancelHandler(completed, this, continuation, gatt))
            gatt.element = device.connectGatt(
                appContext, false, DiscoverEndpointsGattCallback(this, completed, continuation, gatt), BluetoothDevice.TRANSPORT_LE,
            )
            // The timer is not cancelled on success. finishDiscovery ignores it because completed
            // is already set.
            scope.launch { discoverEndpointsTimeout(completed, this@AndroidBleTgamTransport, continuation, gatt) }
        }
    }

    internal fun finishDiscovery(
        completed: AtomicBoolean,
        continuation: CancellableContinuation<List<TgamGattEndpoint>>,
        gatt: Ref.ObjectRef<BluetoothGatt?>,
        endpoints: List<TgamGattEndpoint>?,
        error: Exception?,
    ) {
        // Disconnect comes before close, and both are wrapped so a failure in one still lets the
        // continuation resume.
        if (!completed.compareAndSet(false, true)) return
        runCatching { gatt.element?.disconnect() }
        runCatching { gatt.element?.close() }
        if (!continuation.isActive) return
        // With no error, a null endpoint list is returned as an empty list.
        if (error != null) continuation.resumeWithException(error) else continuation.resume(endpoints.orEmpty())
    }

    override suspend fun open(config: BluetoothConnectionConfig): TgamTransportConnection {
        check(accessState() == BluetoothAccessState.READY) { "Bluetooth LE access is not ready" }
        val device = requireKnownDevice(config.runtimeDeviceId)
        return suspendCancellableCoroutine { continuation ->
            val completed = AtomicBoolean(false)
            // Holds up to 1024 notification payloads that the reader has not taken yet.
            val notifications = Channel<ByteArray>(EEG_NOTIFICATION_BUFFER_CAPACITY)
            val gatt = Ref.ObjectRef<BluetoothGatt?>()
            // Starts empty; subscriptionIndex, the IntRef passed next, walks this list from 0. The
            // two atomic references start as null, meaning lead-off and battery are not known yet.
            val subscriptions = Ref.ObjectRef<List<GattSubscription>>().apply { element = emptyList() }
            val callback = OpenGattCallback(
                this, completed, notifications, continuation, gatt, config, subscriptions, Ref.IntRef(),
                AtomicReference(null), AtomicReference(null),
            )
            // This closes the stream and releases the GATT client.
            continuation.invokeOnCancellation(OpenCancelHandler(notifications, this, gatt))
            gatt.element = device.connectGatt(appContext, false, callback, BluetoothDevice.TRANSPORT_LE)
            // Launched after connectGatt, so the gatt holder is already set when the timeout
            // fires.
            scope.launch { openTimeout(config, completed, notifications, this@AndroidBleTgamTransport, continuation, gatt) }
        }
    }

    private fun requireKnownDevice(runtimeDeviceId: String): BluetoothDevice {
        // Cached devices win; otherwise the address is resolved and cached for later calls.
        knownDevices[runtimeDeviceId]?.let { return it }
        val adapter = bluetoothManager?.adapter ?: throw IOException("Bluetooth adapter is unavailable")
        val device = try {
            // getRemoteDevice throws IllegalArgumentException for a malformed address, which is
            // turned into an IOException so callers deal with one failure type.
            adapter.getRemoteDevice(runtimeDeviceId)
        } catch (_: IllegalArgumentException) {
            throw IOException("Saved BLE device identifier is invalid")
        }
        knownDevices[runtimeDeviceId] = device
        return device
    }

    private fun hasPermission(permission: String): Boolean =
        ContextCompat.checkSelfPermission(appContext, permission) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Discovery starts 350 ms after connecting, unless the attempt has already finished. If
     * discoverServices returns false, it fails immediately; the open and discovery timeouts cover
     * a discovery that never answers.
     */
    internal fun scheduleServiceDiscovery(
        gatt: BluetoothGatt,
        completed: AtomicBoolean,
        onFailure: (String) -> Unit,
    ) {
        scope.launch { scheduleServiceDiscoveryAfterDelay(completed, gatt, onFailure) }
    }

    /**
     * When required is false and notifications cannot be enabled for this characteristic, it is
     * skipped instead of failing the open.
     */
    internal data class GattSubscription(
        val characteristic: BluetoothGattCharacteristic,
        val required: Boolean,
    )

    /**
     * Each read returns bytes from a single notification only, never joining two. With a 20-byte
     * notification and an 8-byte buffer, reads return 8, 8 and 4, and the fourth read waits for
     * the next notification.
     */
    internal class BleGattConnection(
        private val gatt: BluetoothGatt,
        private val notifications: Channel<ByteArray>,
        private val leadOffState: AtomicReference<Boolean?>,
        private val batteryPercentState: AtomicReference<Int?>,
    ) : TgamTransportConnection {
        private val closed = AtomicBoolean(false)
        /**
         * Bytes of the current notification not yet handed out; pendingOffset is where the next
         * read starts.
         */
        private var pending = ByteArray(0)
        private var pendingOffset = 0

        /**
         * Null until a value has been stored in the shared reference.
         */
        override val leadOff: Boolean? get() = leadOffState.get()
        override val batteryPercent: Int? get() = batteryPercentState.get()

        override suspend fun read(buffer: ByteArray): Int {
            if (closed.get()) return -1
            if (pendingOffset >= pending.size) {
                // A normally closed channel ends the stream with -1, the same value read gives
                // after close.
                pending = notifications.receiveCatching().getOrNull() ?: return -1
                pendingOffset = 0
            }
            // An empty buffer or an empty notification makes this 0, so read returns 0 without
            // reaching the end of the stream.
            val copied = minOf(buffer.size, pending.size - pendingOffset)
            pending.copyInto(buffer, 0, pendingOffset, pendingOffset + copied)
            pendingOffset += copied
            return copied
        }

        override suspend fun close() {
            // Idempotent; after close, read returns -1 at once even if notifications are still
            // buffered.
            if (closed.compareAndSet(false, true)) {
                notifications.close()
                runCatching { gatt.disconnect() }
                runCatching { gatt.close() }
            }
        }
    }

    internal companion object {
        // Client Characteristic Configuration Descriptor, written to enable notifications or indications.
        val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        const val EEG_NOTIFICATION_BUFFER_CAPACITY = 1024
        const val TARGET_DEVICE_PRIORITY = 900
    }
}

/**
 * The channel is closed with the same reason, so a reader sees the failure and not a silent end.
 */
internal fun openFail(
    completed: AtomicBoolean,
    notifications: Channel<ByteArray>,
    transport: AndroidBleTgamTransport,
    continuation: CancellableContinuation<TgamTransportConnection>,
    gattRef: Ref.ObjectRef<BluetoothGatt?>,
    reason: String,
) {
    // Shares completed with openCompleteSubscriptions, so a failure after the connection was
    // handed out changes nothing.
    if (!completed.compareAndSet(false, true)) return
    notifications.close(IOException(reason))
    runCatching { gattRef.element?.disconnect() }
    runCatching { gattRef.element?.close() }
    if (continuation.isActive) {
        continuation.resumeWithException(IOException(reason))
    }
}

/**
 * Android GATT runs one operation at a time, so this returns as soon as one descriptor write has
 * started and leaves the index on that subscription. Optional failures are skipped. With [required
 * EEG, optional battery], a battery write that cannot start moves the index to 2 and the open
 * completes.
 */
internal fun openStartNextSubscription(
    subscriptionIndex: Ref.IntRef,
    subscriptionsRef: Ref.ObjectRef<List<AndroidBleTgamTransport.GattSubscription>>,
    completed: AtomicBoolean,
    notifications: Channel<ByteArray>,
    transport: AndroidBleTgamTransport,
    continuation: CancellableContinuation<TgamTransportConnection>,
    gattRef: Ref.ObjectRef<BluetoothGatt?>,
    leadOff: AtomicReference<Boolean?>,
    batteryPercent: AtomicReference<Int?>,
    gatt: BluetoothGatt,
) {
    while (subscriptionIndex.element < subscriptionsRef.element.size) {
        val subscription = subscriptionsRef.element[subscriptionIndex.element]
        if (startSubscription(gatt, subscription.characteristic)) return
        if (subscription.required) {
            openFail(completed, notifications, transport, continuation, gattRef, "EEG notification could not be enabled")
            return
        }
        subscriptionIndex.element += 1
    }
    // Once every subscription has been tried the open completes, if the required one has not
    // completed it already.
    openCompleteSubscriptions(completed, continuation, notifications, leadOff, batteryPercent, gatt)
}

// Returns false if notification can't be enabled locally, the CCCD is missing, or the write isn't
// started. Notify is preferred when both notify and indicate are offered.
private fun startSubscription(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic): Boolean {
    if (!gatt.setCharacteristicNotification(characteristic, true)) return false
    val descriptor = characteristic.getDescriptor(AndroidBleTgamTransport.CCCD_UUID) ?: return false
    val properties = characteristic.properties
    val value = if (properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) {
        BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
    } else {
        BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
    }
    // From Android 13 the value is passed directly and a status code comes back; older versions
    // set it on the descriptor and return a Boolean.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        gatt.writeDescriptor(descriptor, value) == BluetoothGatt.GATT_SUCCESS
    } else {
        @Suppress("DEPRECATION")
        run {
            descriptor.value = value
            gatt.writeDescriptor(descriptor)
        }
    }
}

// Setting completed turns the pending timeout into a no-op, and a later disconnect then ends the
// stream normally.
internal fun openCompleteSubscriptions(
    completed: AtomicBoolean,
    continuation: CancellableContinuation<TgamTransportConnection>,
    notifications: Channel<ByteArray>,
    leadOff: AtomicReference<Boolean?>,
    batteryPercent: AtomicReference<Int?>,
    gatt: BluetoothGatt,
) {
    // The connection gets the same channel and atomic references passed in here, so data stored
    // after completion reaches the reader.
    if (completed.compareAndSet(false, true) && continuation.isActive) {
        continuation.resume(AndroidBleTgamTransport.BleGattConnection(gatt, notifications, leadOff, batteryPercent))
    }
}
