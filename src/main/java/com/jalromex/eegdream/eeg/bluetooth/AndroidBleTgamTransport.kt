package com.jalromex.eegdream.eeg.bluetooth

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.channels.Channel

class AndroidBleTgamTransport(context: Context) : TgamBluetoothTransport {
    private val appContext = context.applicationContext
    private val bluetoothManager = appContext.getSystemService(BluetoothManager::class.java)
    /**
     * SupervisorJob keeps one failed timer coroutine from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * This is keyed by address and filled by scans and lookups, so open and discoverEndpoints
     * accept a known address.
     */
    private val knownDevices = ConcurrentHashMap<String, BluetoothDevice>()

    override suspend fun accessState(): BluetoothAccessState {
        val hasFeature = appContext.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
        val adapter = bluetoothManager?.adapter ?: return BluetoothAccessState.UNSUPPORTED
        if (!hasFeature) {
            return BluetoothAccessState.UNSUPPORTED
        }
        // Android 12 and later need SCAN and CONNECT at runtime. Earlier versions need fine
        // location to receive scan results.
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

    override suspend fun scanDevices(scanDurationMillis: Long): List<TgamDeviceInfo> {
        // check throws IllegalStateException when access is not READY.
        check(accessState() == BluetoothAccessState.READY) { "Bluetooth LE access is not ready" }
        val adapter = bluetoothManager?.adapter ?: throw IOException("Bluetooth adapter is unavailable")
        val scanner = adapter.bluetoothLeScanner ?: throw IOException("BLE scanner is unavailable")
        return suspendCancellableCoroutine { continuation ->
            val results = ConcurrentHashMap<String, TgamDeviceInfo>()
            val completed = AtomicBoolean(false)
            val fastFinishScheduled = AtomicBoolean(false)
            // Bonded devices with a non-blank name are listed even if they never advertise. They
            // are also cached so requireKnownDevice can find them.
            adapter.bondedDevices.mapNotNull { device ->
                val name = device.name?.trim()?.takeIf(String::isNotEmpty) ?: return@mapNotNull null
                knownDevices[device.address] = device
                device.address to TgamDeviceInfo(device.address, name, isPaired = false)
            }.forEach { (address, device) -> results[address] = device }

            // lateinit lets the launched coroutine below refer to the callback object, since
            // `this` inside scope.launch is the CoroutineScope.
            lateinit var callback: ScanCallback
            callback = object : ScanCallback() {
                override fun onScanResult(callbackType: Int, result: ScanResult) {
                    val device = result.device ?: return
                    val name = result.scanRecord?.deviceName?.trim()
                        ?.takeIf(String::isNotEmpty)
                        ?: return
                    knownDevices[device.address] = device
                    // Each advertisement refreshes rssi and keeps the isPaired value already
                    // stored for that address.
                    results[device.address] = TgamDeviceInfo(
                        runtimeDeviceId = device.address,
                        displayName = name,
                        rssi = result.rssi,
                        isPaired = results[device.address]?.isPaired ?: false,
                    )
                    // Once a target device is seen, end the scan shortly afterwards instead of waiting the full duration.
                    if (
                        name.equals("TGAM", ignoreCase = true) &&
                        fastFinishScheduled.compareAndSet(false, true)
                    ) {
                        // The compareAndSet means only the first TGAM sighting schedules this.
                        // Results keep accumulating during the settle delay.
                        scope.launch {
                            delay(TARGET_SCAN_SETTLE_MILLIS)
                            finishScan(completed, continuation, results, scanner, callback)
                        }
                    }
                }

                override fun onScanFailed(errorCode: Int) {
                    finishScan(
                        completed,
                        continuation,
                        results,
                        scanner,
                        this,
                        failure = IOException("BLE scan failed with code $errorCode"),
                    )
                }
            }
            continuation.invokeOnCancellation {
                finishScan(completed, continuation, results, scanner, callback)
            }
            try {
                scanner.startScan(
                    null,
                    ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .build(),
                    callback,
                )
                // This is the full-duration fallback. If the fast finish already ran, it is a
                // no-op.
                scope.launch {
                    delay(scanDurationMillis)
                    finishScan(completed, continuation, results, scanner, callback)
                }
            } catch (failure: Exception) {
                // If startScan throws, for example SecurityException, the suspended call fails
                // with that exception.
                finishScan(completed, continuation, results, scanner, callback, failure = failure)
            }
        }
    }

    private fun finishScan(
        completed: AtomicBoolean,
        continuation: CancellableContinuation<List<TgamDeviceInfo>>,
        results: ConcurrentHashMap<String, TgamDeviceInfo>,
        scanner: BluetoothLeScanner,
        callback: ScanCallback,
        failure: Exception? = null,
    ) {
        // The timer, the fast finish, cancellation and scan failure can all get here. Only the
        // first caller stops the scan and resumes.
        if (!completed.compareAndSet(false, true)) return
        runCatching { scanner.stopScan(callback) }
        // When called from invokeOnCancellation, the continuation is already cancelled and must
        // not be resumed.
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
        return suspendCancellableCoroutine { continuation ->
            val completed = AtomicBoolean(false)
            val gattReference = AtomicReference<BluetoothGatt?>(null)

            // This runs once. It disconnects, then closes to release the client, whether the
            // result is a success, failure, timeout or cancellation.
            fun finish(
                endpoints: List<TgamGattEndpoint> = emptyList(),
                failure: Exception? = null,
            ) {
                if (!completed.compareAndSet(false, true)) return
                runCatching { gattReference.get()?.disconnect() }
                runCatching { gattReference.get()?.close() }
                if (!continuation.isActive) return
                if (failure != null) continuation.resumeWithException(failure) else continuation.resume(endpoints)
            }

            val callback = object : BluetoothGattCallback() {
                override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        finish(failure = IOException("BLE connection failed with status $status"))
                        return
                    }
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        scheduleServiceDiscovery(gatt, completed) { message ->
                            finish(failure = IOException(message))
                        }
                        return
                    }
                    // finish sets completed before disconnecting, so the disconnect it causes is
                    // not reported as a failure.
                    if (!completed.get()) {
                        finish(failure = IOException("BLE device disconnected during endpoint discovery"))
                    }
                }

                override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        finish(failure = IOException("BLE service discovery failed with status $status"))
                        return
                    }
                    // Endpoints from every service are flattened. The list is empty if no service
                    // matches.
                    finish(
                        endpoints = gatt.services.flatMap { service ->
                            TgamGattEndpointSelector.selectEndpoints(service.getDeviceServiceDescriptor())
                        },
                    )
                }
            }
            continuation.invokeOnCancellation {
                finish(failure = CancellationException().apply { initCause(it) })
            }
            // autoConnect is false for a direct connection, and TRANSPORT_LE forces LE on
            // dual-mode devices.
            gattReference.set(device.connectGatt(appContext, false, callback, BluetoothDevice.TRANSPORT_LE))
            // The timer is not cancelled on success. finish ignores it because completed is
            // already set.
            scope.launch {
                delay(GATT_CONNECT_TIMEOUT_MILLIS)
                finish(failure = IOException("BLE endpoint discovery timed out"))
            }
        }
    }

    override suspend fun open(config: BluetoothConnectionConfig): TgamTransportConnection {
        check(accessState() == BluetoothAccessState.READY) { "Bluetooth LE access is not ready" }
        val device = requireKnownDevice(config.runtimeDeviceId)
        return suspendCancellableCoroutine { continuation ->
            val completed = AtomicBoolean(false)
            val notifications = Channel<ByteArray>(EEG_NOTIFICATION_BUFFER_CAPACITY)
            val leadOffState = AtomicReference<Boolean?>(null)
            val batteryPercentState = AtomicReference<Int?>(null)
            val gattReference = AtomicReference<BluetoothGatt?>(null)
            val subscriptions = AtomicReference<List<GattSubscription>>(emptyList())
            val subscriptionIndex = AtomicInteger(0)

            // The channel is closed with the same message, so a reader sees the failure and not a
            // silent end.
            fun finishFailure(message: String) {
                if (!completed.compareAndSet(false, true)) return
                notifications.close(IOException(message))
                runCatching { gattReference.get()?.disconnect() }
                runCatching { gattReference.get()?.close() }
                if (continuation.isActive) {
                    continuation.resumeWithException(IOException(message))
                }
            }

            // Returns false if the index is out of range, notification can't be enabled locally,
            // the CCCD is missing, or the write isn't started. Notify is preferred when both
            // notify and indicate are offered.
            fun startCurrentSubscription(gatt: BluetoothGatt): Boolean {
                if (subscriptionIndex.get() >= subscriptions.get().size) return false
                val characteristic = subscriptions.get()[subscriptionIndex.get()].characteristic
                if (!gatt.setCharacteristicNotification(characteristic, true)) return false
                val descriptor = characteristic.getDescriptor(CCCD_UUID) ?: return false
                val properties = characteristic.properties
                val value = if (properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) {
                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                } else {
                    BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                }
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

            // Only one descriptor write runs at a time. The next one starts from
            // onDescriptorWrite. Optional subscriptions that fail to start are skipped, but a
            // required one aborts the open.
            fun startNextSubscription(gatt: BluetoothGatt) {
                while (subscriptionIndex.get() < subscriptions.get().size) {
                    val subscription = subscriptions.get()[subscriptionIndex.get()]
                    if (startCurrentSubscription(gatt)) return
                    if (subscription.required) {
                        finishFailure("EEG notification could not be enabled")
                        return
                    }
                    subscriptionIndex.incrementAndGet()
                }
                // The open completes only once every subscription has been tried. Setting
                // completed turns the pending timeout into a no-op, and a later disconnect then
                // ends the stream normally.
                if (completed.compareAndSet(false, true) && continuation.isActive) {
                    continuation.resume(
                        BleGattConnection(gatt, notifications, leadOffState, batteryPercentState),
                    )
                }
            }

            val callback = object : BluetoothGattCallback() {
                override fun onConnectionStateChange(
                    gatt: BluetoothGatt,
                    status: Int,
                    newState: Int,
                ) {
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        finishFailure("BLE connection failed with status $status")
                        return
                    }
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        scheduleServiceDiscovery(gatt, completed, ::finishFailure)
                        return
                    }
                    // Before completion, a disconnect fails the open. Afterwards it closes the
                    // channel without a cause, so read returns -1.
                    if (!completed.get()) {
                        finishFailure("BLE device disconnected before the stream was ready")
                    } else {
                        notifications.close()
                    }
                }

                override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        finishFailure("BLE service discovery failed with status $status")
                        return
                    }
                    val service = when (val selection = TgamGattEndpointSelector.selectService(
                        gatt.services.map(BluetoothGattService::getDeviceServiceDescriptor),
                        config.preferredServiceUuid,
                    )) {
                        is TgamEndpointSelection.Selected -> {
                            // The selected UUID came from this same service list, so a matching
                            // service is expected here.
                            gatt.services.first {
                                it.uuid == selection.endpoint.serviceUuid
                            }
                        }
                        TgamEndpointSelection.NoTgamService -> {
                            finishFailure(SERVICE_NOT_DISCOVERED)
                            return
                        }
                        is TgamEndpointSelection.MultipleTgamServices -> {
                            finishFailure(AMBIGUOUS_GATT_SERVICE)
                            return
                        }
                    }
                    val requiredEndpoints = TgamGattEndpointSelector.selectEndpoints(
                        service.getDeviceServiceDescriptor(),
                    )
                    // Only CHINESE_DUAL_CHANNEL is required, and endpoints whose characteristic is
                    // absent are dropped. The return inside also leaves onServicesDiscovered, so
                    // subscriptions stay empty on that path.
                    subscriptions.set(
                        requiredEndpoints.mapNotNull { endpoint ->
                            service.getCharacteristic(endpoint.characteristicUuid)
                                ?.let { characteristic ->
                                    GattSubscription(
                                        characteristic = characteristic,
                                        required = endpoint ==
                                            TgamGattEndpoint.CHINESE_DUAL_CHANNEL,
                                    )
                                }
                        }.also { endpoints ->
                            if (endpoints.none { it.required }) {
                                finishFailure(ENDPOINT_NOT_DISCOVERED)
                                return
                            }
                        },
                    )
                    startNextSubscription(gatt)
                }

                override fun onDescriptorWrite(
                    gatt: BluetoothGatt,
                    descriptor: BluetoothGattDescriptor,
                    status: Int,
                ) {
                    // Writes to descriptors other than the CCCD are not part of the subscription
                    // sequence.
                    if (descriptor.uuid != CCCD_UUID) return
                    // This is read before the index moves, so it describes the subscription whose
                    // write just finished.
                    val required = subscriptions.get()
                        .getOrNull(subscriptionIndex.get())
                        ?.required == true
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        if (required) {
                            finishFailure("EEG notification failed with status $status")
                        } else {
                            subscriptionIndex.incrementAndGet()
                            startNextSubscription(gatt)
                        }
                        return
                    }
                    subscriptionIndex.incrementAndGet()
                    startNextSubscription(gatt)
                }

                // Older Android versions call this overload and leave the value on the
                // characteristic. It forwards to the three-argument overload.
                @Deprecated("Deprecated in Java")
                override fun onCharacteristicChanged(
                    gatt: BluetoothGatt,
                    characteristic: BluetoothGattCharacteristic,
                ) {
                    @Suppress("DEPRECATION")
                    val payload = characteristic.value ?: return
                    onCharacteristicChanged(gatt, characteristic, payload)
                }

                override fun onCharacteristicChanged(
                    gatt: BluetoothGatt,
                    characteristic: BluetoothGattCharacteristic,
                    value: ByteArray,
                ) {
                    when (TgamGattEndpointSelector.decodePayload(characteristic.uuid, value)) {
                        is TgamEndpointPayload.Eeg -> notifications.trySend(value)
                        // The first byte is read unsigned. Out-of-range values are ignored and the
                        // previous reading is kept: 0xE4 gives 228 and is dropped, 0x4B gives 75
                        // and is stored.
                        TgamEndpointPayload.Battery -> value
                            .getOrNull(0)
                            ?.toInt()
                            ?.and(0xFF)
                            ?.takeIf { it in 0..100 }
                            ?.let(batteryPercentState::set)
                        TgamEndpointPayload.LeadOff -> {
                            // An empty payload leaves firstOrNull() null, and null != 0 is true,
                            // so it reports lead-off; otherwise any nonzero first byte means
                            // lead-off.
                            leadOffState.set(value.firstOrNull()?.toInt()?.and(0xFF) != 0)
                        }
                        TgamEndpointPayload.Other -> Unit
                    }
                }
            }
            // This closes the stream with a CancellationException and releases the GATT client.
            continuation.invokeOnCancellation {
                notifications.close(CancellationException())
                runCatching { gattReference.get()?.disconnect() }
                runCatching { gattReference.get()?.close() }
            }
            gattReference.set(device.connectGatt(appContext, false, callback, BluetoothDevice.TRANSPORT_LE))
            // After a successful open, completed is true and this does nothing.
            scope.launch {
                delay(config.connectTimeoutMillis)
                finishFailure("BLE device connection timed out")
            }
        }
    }

    /**
     * This falls back to the adapter for an address from an earlier session. getRemoteDevice
     * throws IllegalArgumentException on a malformed address.
     */
    private fun requireKnownDevice(runtimeDeviceId: String): BluetoothDevice {
        knownDevices[runtimeDeviceId]?.let { return it }
        val adapter = bluetoothManager?.adapter ?: throw IOException("Bluetooth adapter is unavailable")
        val device = try {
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
     * Discovery starts 350 ms after connecting, unless the attempt has already finished. If it
     * starts, a 15 s watchdog fails the attempt unless it completes first. If discoverServices
     * returns false or throws, it fails immediately.
     */
    private fun scheduleServiceDiscovery(
        gatt: BluetoothGatt,
        completed: AtomicBoolean,
        onFailure: (String) -> Unit,
    ) {
        scope.launch {
            delay(GATT_SERVICE_DISCOVERY_DELAY_MILLIS)
            if (completed.get()) return@launch
            val started = runCatching { gatt.discoverServices() }.getOrDefault(false)
            if (started) {
                delay(GATT_CONNECT_TIMEOUT_MILLIS)
                onFailure(ENDPOINT_NOT_DISCOVERED)
            } else {
                onFailure(SERVICE_NOT_DISCOVERED)
            }
        }
    }

    private data class GattSubscription(
        val characteristic: BluetoothGattCharacteristic,
        val required: Boolean,
    )

    private class BleGattConnection(
        private val gatt: BluetoothGatt,
        private val notifications: Channel<ByteArray>,
        private val leadOffState: AtomicReference<Boolean?>,
        private val batteryPercentState: AtomicReference<Int?>,
    ) : TgamTransportConnection {
        private val closed = AtomicBoolean(false)
        /**
         * pending and pendingOffset are unsynchronized, so read must not run concurrently.
         */
        private var pending = ByteArray(0)
        private var pendingOffset = 0

        override val leadOff: Boolean? get() = leadOffState.get()
        override val batteryPercent: Int? get() = batteryPercentState.get()

        /**
         * Returns -1 once closed or once the channel ends, with or without a failure cause. A
         * notification bigger than buffer is split across calls: a 20-byte packet read into 8
         * bytes gives 8, 8, then 4.
         */
        override suspend fun read(buffer: ByteArray): Int {
            if (closed.get()) return -1
            if (pendingOffset >= pending.size) {
                pending = notifications.receiveCatching().getOrNull() ?: return -1
                pendingOffset = 0
            }
            val copied = minOf(buffer.size, pending.size - pendingOffset)
            pending.copyInto(buffer, 0, pendingOffset, pendingOffset + copied)
            pendingOffset += copied
            return copied
        }

        /**
         * This is idempotent. Only the first call closes the channel and releases the GATT client.
         */
        override suspend fun close() {
            if (closed.compareAndSet(false, true)) {
                notifications.close()
                runCatching { gatt.disconnect() }
                runCatching { gatt.close() }
            }
        }
    }

    private companion object {
        // Client Characteristic Configuration Descriptor, written to enable notifications or indications.
        val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        /**
         * Capacity is counted in notifications, not bytes.
         */
        const val EEG_NOTIFICATION_BUFFER_CAPACITY = 1024
        const val GATT_CONNECT_TIMEOUT_MILLIS = 15_000L
        const val GATT_SERVICE_DISCOVERY_DELAY_MILLIS = 350L
        const val TARGET_DEVICE_PRIORITY = 900
        const val TARGET_SCAN_SETTLE_MILLIS = 2_000L
    }
}
