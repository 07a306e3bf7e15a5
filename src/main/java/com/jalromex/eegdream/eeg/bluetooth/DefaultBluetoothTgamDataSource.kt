/*
 * Drives an ADS1299 EEG headset over Bluetooth LE. It covers scanning, device and endpoint
 * selection, connecting, and a read loop that turns raw bytes into samples, alpha stimulus events,
 * wear state and diagnostics, all published through state and shared flows. The scan, select and
 * discovery calls fill the device and endpoint flows, which connect() reads later. connect()
 * launches connectionLoop in the injected scope; that loop opens the transport, runs
 * readUntilDisconnected, and retries with a capped back-off until disconnect() clears
 * connectionRequested. connect() and disconnect() serialize on controlMutex, and the first parsed
 * frame of a connection saves it to the connection store, whose loaded value seeds the initial
 * flows at construction.
 */
package com.jalromex.eegdream.eeg.bluetooth

import com.jalromex.eegdream.domain.EegSample
import com.jalromex.eegdream.domain.SignalInterpreter
import com.jalromex.eegdream.eeg.EegConnectionState
import com.jalromex.eegdream.eeg.SystemUtcClock
import com.jalromex.eegdream.eeg.UtcClock
import com.jalromex.eegdream.eeg.ads1299.Ads1299PacketParser
import com.jalromex.eegdream.eeg.ads1299.Ads1299SignalProcessor
import com.jalromex.eegdream.eeg.ads1299.AlphaClosedLoopProcessor
import com.jalromex.eegdream.eeg.ads1299.AlphaStimulusEvent
import com.jalromex.eegdream.eeg.ads1299.FastWearStateDetector

import java.io.EOFException
import java.io.IOException
import java.util.concurrent.CancellationException

import kotlin.collections.ArrayDeque
import kotlin.coroutines.coroutineContext
import kotlin.jvm.Volatile

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout

/**
 * readTimeoutMillis bounds each single read, so a stream that goes silent for that long counts as
 * a failed attempt. reconnectDelay receives the milliseconds computed by reconnectDelayMillis.
 * With the default maxReconnectAttempts of Int.MAX_VALUE, the loop keeps retrying until
 * disconnect.
 */
class DefaultBluetoothTgamDataSource(
    private val transport: TgamBluetoothTransport,
    private val foregroundController: CollectionForegroundController = NoOpCollectionForegroundController,
    private val connectionStore: TgamConnectionStore = NoOpTgamConnectionStore,
    private val clock: UtcClock = SystemUtcClock,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val maxReconnectAttempts: Int = Int.MAX_VALUE,
    private val readTimeoutMillis: Long = 5_000,
    private val reconnectDelay: suspend (Long) -> Unit = { delay(it) },
    private val packetParser: Ads1299PacketParser = Ads1299PacketParser(),
    private val signalProcessor: Ads1299SignalProcessor = Ads1299SignalProcessor(),
    private val alphaProcessor: AlphaClosedLoopProcessor = AlphaClosedLoopProcessor(),
    private val fastWearStateDetector: FastWearStateDetector = FastWearStateDetector(),
) : BluetoothTgamDataSource {
    // A stored connection is used only if the profile accepts it as compatible. Otherwise the
    // source starts with no fallback device, no endpoints and IDLE discovery.
    private var rememberedConnection: RememberedTgamConnection? = connectionStore.load()
        ?.takeIf { Ads1299BleProfile.isCompatibleConnection(it) }

    private val mutableConnectionState = MutableStateFlow(EegConnectionState.DISCONNECTED)
    override val connectionState = mutableConnectionState.asStateFlow()

    // When collectors lag, emit can run ahead by 16 buffered samples; beyond that, emit in the
    // read loop suspends until they catch up.
    private val mutableSamples = MutableSharedFlow<EegSample>(extraBufferCapacity = 16)
    override val samples: SharedFlow<EegSample> = mutableSamples.asSharedFlow()

    // Events are sent with tryEmit. When subscribers lag and the 16 slots are full, new events are
    // dropped instead of stalling reads.
    private val mutableAlphaStimulusEvents = MutableSharedFlow<AlphaStimulusEvent>(extraBufferCapacity = 16)
    override val alphaStimulusEvents: SharedFlow<AlphaStimulusEvent> = mutableAlphaStimulusEvents.asSharedFlow()

    private val mutableWearState = MutableStateFlow(false)
    override val wearState = mutableWearState.asStateFlow()

    private val mutableAccessState = MutableStateFlow(BluetoothAccessState.READY)
    override val accessState = mutableAccessState.asStateFlow()

    private val mutableScanState = MutableStateFlow(BleScanState.IDLE)
    override val scanState = mutableScanState.asStateFlow()

    // Property initializers run in declaration order, so rememberedConnection is already set when
    // this fallback list is built.
    private val mutableDevices = MutableStateFlow(rememberedDeviceFallback())
    override val devices = mutableDevices.asStateFlow()

    private val mutableSelectedDeviceId = MutableStateFlow<String?>(rememberedConnection?.runtimeDeviceId)
    override val selectedDeviceId = mutableSelectedDeviceId.asStateFlow()

    private val mutableEndpoints = MutableStateFlow<List<TgamGattEndpoint>>(
        rememberedConnection?.let {
            listOf(
                TgamGattEndpoint(
                    it.serviceUuid,
                    it.characteristicUuid,
                    it.supportsNotify,
                    it.supportsIndicate,
                ),
            )
        } ?: emptyList(),
    )
    override val endpoints = mutableEndpoints.asStateFlow()

    // Preselects the remembered endpoint, so connect() can run without a fresh discovery.
    private val mutableSelectedEndpointId = MutableStateFlow<String?>(mutableEndpoints.value.firstOrNull()?.runtimeId)
    override val selectedEndpointId = mutableSelectedEndpointId.asStateFlow()

    private val mutableServiceDiscoveryState = MutableStateFlow(
        if (rememberedConnection == null) ServiceDiscoveryState.IDLE else ServiceDiscoveryState.COMPLETE,
    )
    override val serviceDiscoveryState = mutableServiceDiscoveryState.asStateFlow()

    private val mutableDiagnostics = MutableStateFlow(TgamDiagnostics())
    override val diagnostics = mutableDiagnostics.asStateFlow()

    // Serializes connect() and disconnect() so only one connection job exists at a time.
    private val controlMutex = Mutex()
    private var connectionJob: Job? = null
    private var activeConnection: TgamTransportConnection? = null
    // Written under controlMutex but read by the connection loop on IO threads, hence volatile.
    @Volatile
    private var connectionRequested = false
    private var wearGraceJob: Job? = null
    // Holds one (receive time in millis, isFailure) entry per parsed packet or failure, kept
    // within a 60 s window for the failure rate.
    private val recentPacketEvents = ArrayDeque<Pair<Long, Boolean>>()
    // Time of the last emitted sample. Chunks without frames use it to expire latestSampleValid
    // after 1.5 s.
    private var lastSampleUtcMillis: Long? = null

    val hasRememberedConnection: Boolean get() = rememberedConnection != null

    // A non-READY state also pushes the mapped connection state, for example DISABLED becomes
    // BLUETOOTH_OFF. READY leaves the connection state untouched, so a running connection keeps
    // its state.
    override suspend fun refreshAccessState(): BluetoothAccessState {
        val state = transport.accessState()
        mutableAccessState.value = state
        if (state != BluetoothAccessState.READY) mutableConnectionState.value = state.connectionState()
        return state
    }

    override suspend fun scanDevices() {
        val access = refreshAccessState()
        if (access != BluetoothAccessState.READY) {
            mutableDevices.value = rememberedDeviceFallback()
            mutableConnectionState.value = access.connectionState()
            return
        }
        mutableScanState.value = BleScanState.SCANNING
        // The remembered device stays listed while scanning, so the list is not blank during the
        // scan.
        mutableDevices.value = rememberedDeviceFallback()
        // Ordering is profile priority, then devices seen now, then strongest RSSI with unknown RSSI
        // last. The runtime id breaks ties so the order is stable across scans.
        val found = try {
            // Example: two equal-priority devices both seen now, one at RSSI -60 and one with
            // unknown RSSI, sort as -60 first, because the unknown value maps to Int.MIN_VALUE.
            transport.scanDevices(BLE_SCAN_DURATION_MILLIS)
                .sortedWith(
                    compareByDescending<TgamDeviceInfo> { Ads1299BleProfile.devicePriority(it.displayName) }
                        .thenByDescending { it.discoveredNow }
                        .thenByDescending { it.rssi ?: Int.MIN_VALUE }
                        .thenBy { it.runtimeId },
                )
        } catch (_: SecurityException) {
            // A permission failure during the scan is reported in both the access state and the
            // connection state. The list falls back to the remembered device.
            mutableAccessState.value = BluetoothAccessState.PERMISSION_REQUIRED
            mutableConnectionState.value = EegConnectionState.PERMISSION_REQUIRED
            mutableDevices.value = rememberedDeviceFallback()
            mutableScanState.value = BleScanState.ERROR
            return
        } catch (_: Exception) {
            mutableDevices.value = rememberedDeviceFallback()
            mutableScanState.value = BleScanState.ERROR
            mutableConnectionState.value = EegConnectionState.ERROR
            return
        }
        // A remembered device absent from this scan is appended after the sorted results, so it
        // stays selectable but appears last.
        val remembered = rememberedDeviceFallback().firstOrNull()
        val displayed = if (remembered == null || found.any { it.runtimeId == remembered.runtimeId }) {
            found
        } else {
            found + remembered
        }
        mutableDevices.value = displayed
        mutableScanState.value = BleScanState.COMPLETE
        val selected = mutableSelectedDeviceId.value
        // A selection that disappeared is cleared together with its endpoints, so connect() cannot
        // pair an old endpoint with a missing device.
        if (selected != null && displayed.none { it.runtimeId == selected }) {
            mutableSelectedDeviceId.value = null
            mutableEndpoints.value = emptyList()
            mutableSelectedEndpointId.value = null
            mutableServiceDiscoveryState.value = ServiceDiscoveryState.IDLE
        }
        // While a connection is requested, the connection state is left alone, so a scan does not
        // overwrite CONNECTING, RECONNECTING or CONNECTED.
        if (displayed.isEmpty()) {
            mutableConnectionState.value = EegConnectionState.NO_BLE_DEVICES
        } else if (!connectionRequested) {
            mutableConnectionState.value = EegConnectionState.DISCONNECTED
        }
    }

    private fun rememberedDeviceFallback(): List<TgamDeviceInfo> =
        rememberedConnection?.let {
            listOf(
                TgamDeviceInfo(
                    runtimeId = it.runtimeDeviceId,
                    displayName = it.displayName,
                    discoveredNow = false,
                ),
            )
        } ?: emptyList()

    override suspend fun selectDevice(runtimeId: String?) {
        // An id that is not in the current list throws IllegalArgumentException, so only scan
        // results or the remembered fallback can be selected.
        require(runtimeId == null || mutableDevices.value.any { it.runtimeId == runtimeId })
        // A running connection is stopped first, because it would keep streaming from the previous
        // device and endpoint.
        if (connectionRequested) disconnect()
        val selectedDevice = mutableDevices.value.firstOrNull { it.runtimeId == runtimeId }
        mutableSelectedDeviceId.value = runtimeId
        mutableEndpoints.value = emptyList()
        mutableSelectedEndpointId.value = null
        mutableServiceDiscoveryState.value = ServiceDiscoveryState.IDLE
        mutableConnectionState.value =
            if (runtimeId == null) EegConnectionState.CONFIGURATION_REQUIRED else EegConnectionState.DISCONNECTED
        if (runtimeId != null && selectedDevice != null) {
            // A device the profile ranks above zero by name gets the profile's expected data
            // endpoint without GATT discovery. Any other device goes through discovery, which sets
            // the final connection state itself.
            if (Ads1299BleProfile.devicePriority(selectedDevice.displayName) > 0) {
                val endpoint = Ads1299BleProfile.expectedDataEndpoint()
                mutableEndpoints.value = listOf(endpoint)
                mutableSelectedEndpointId.value = endpoint.runtimeId
                mutableServiceDiscoveryState.value = ServiceDiscoveryState.COMPLETE
                mutableConnectionState.value = EegConnectionState.DISCONNECTED
            } else {
                refreshSelectedDeviceServices()
            }
        }
    }

    // Returns true only when discovery leaves at least one data endpoint. Returns false without
    // changing any state when nothing is selected or Bluetooth is not READY.
    override suspend fun refreshSelectedDeviceServices(): Boolean {
        val runtimeId = mutableSelectedDeviceId.value ?: return false
        if (transport.accessState() != BluetoothAccessState.READY) return false
        mutableServiceDiscoveryState.value = ServiceDiscoveryState.DISCOVERING
        return try {
            // Results are deduplicated by runtime id, ordered by the profile, then filtered to
            // data endpoints, so the first remaining entry becomes the default selection.
            val discovered = withTimeout(SERVICE_DISCOVERY_TIMEOUT_MILLIS) {
                transport.discoverEndpoints(runtimeId)
            }.distinctBy { it.runtimeId }.let(Ads1299BleProfile::sortEndpoints).filter(Ads1299BleProfile::isDataEndpoint)
            mutableEndpoints.value = discovered
            mutableServiceDiscoveryState.value =
                if (discovered.isEmpty()) ServiceDiscoveryState.UNAVAILABLE else ServiceDiscoveryState.COMPLETE
            // The earlier endpoint selection is kept if it was found again; otherwise the first
            // discovered endpoint is chosen, or null when the list is empty.
            if (discovered.none { it.runtimeId == mutableSelectedEndpointId.value }) {
                mutableSelectedEndpointId.value = discovered.firstOrNull()?.runtimeId
            }
            mutableConnectionState.value =
                if (mutableSelectedEndpointId.value == null) {
                    EegConnectionState.CONFIGURATION_REQUIRED
                } else {
                    EegConnectionState.DISCONNECTED
                }
            discovered.isNotEmpty()
        } catch (_: TimeoutCancellationException) {
            // A discovery past the timeout fails the attempt. This clause comes before the one
            // that rethrows cancellation, which TimeoutCancellationException also is.
            mutableServiceDiscoveryState.value = ServiceDiscoveryState.ERROR
            mutableConnectionState.value = EegConnectionState.CONFIGURATION_REQUIRED
            false
        } catch (ex: CancellationException) {
            // Any other cancellation propagates, so discovery stops together with the calling
            // coroutine.
            throw ex
        } catch (_: SecurityException) {
            // A permission failure is recorded in both the access state and the connection state.
            mutableAccessState.value = BluetoothAccessState.PERMISSION_REQUIRED
            mutableServiceDiscoveryState.value = ServiceDiscoveryState.ERROR
            mutableConnectionState.value = EegConnectionState.PERMISSION_REQUIRED
            false
        } catch (_: Exception) {
            mutableServiceDiscoveryState.value = ServiceDiscoveryState.ERROR
            mutableConnectionState.value = EegConnectionState.CONFIGURATION_REQUIRED
            false
        }
    }

    override suspend fun selectEndpoint(runtimeId: String?): Boolean {
        // Any requested connection is stopped before the id is checked, so a rejected id still
        // leaves the source disconnected.
        if (connectionRequested) disconnect()
        if (runtimeId != null && mutableEndpoints.value.none { it.runtimeId == runtimeId }) return false
        mutableSelectedEndpointId.value = runtimeId
        mutableConnectionState.value =
            if (runtimeId == null) EegConnectionState.CONFIGURATION_REQUIRED else EegConnectionState.DISCONNECTED
        return true
    }

    // first checks the current value before waiting, so this returns at once when already
    // CONNECTED. It has no timeout of its own.
    override suspend fun verifyEndpointData() {
        // CONNECTED is set by the read loop on the first parsed ADS1299 frame of this connection.
        mutableConnectionState.first { it == EegConnectionState.CONNECTED }
    }

    override suspend fun connect() {
        // With a device but no endpoint chosen, discovery runs outside the lock to pick one. If
        // discovery finds nothing, the check below reports CONFIGURATION_REQUIRED.
        if (mutableSelectedDeviceId.value != null && mutableSelectedEndpointId.value == null) {
            refreshSelectedDeviceServices()
        }
        controlMutex.withLock {
            // Clearing the flag before the old job ends makes that job's finishConnection take the
            // disconnected path and stop its while loops.
            connectionRequested = false
            connectionJob?.cancel()
            // The connection is closed before join, so a read suspended in the transport is ended
            // by the close as well as by cancellation.
            activeConnection?.let { closeSafely(it) }
            connectionJob?.join()
            val deviceId = mutableSelectedDeviceId.value
            val endpoint = mutableEndpoints.value.find { it.runtimeId == mutableSelectedEndpointId.value }
            if (deviceId == null || endpoint == null) {
                mutableConnectionState.value = EegConnectionState.CONFIGURATION_REQUIRED
                return
            }
            // Parser statistics are cleared only here. Byte and packet counts therefore accumulate
            // across the reconnects of one connect() call and restart with the next call.
            resetProtocolState(clearStats = true)
            resetWearState(preserveState = false)
            lastSampleUtcMillis = null
            recentPacketEvents.clear()
            mutableDiagnostics.value = TgamDiagnostics()
            // Set just before launching, so the loop's while condition holds on its first check.
            connectionRequested = true
            // The loop runs in the injected scope, so connect() returns as soon as it is launched.
            connectionJob = scope.launch {
                connectionLoop(
                    BluetoothConnectionConfig(
                        runtimeDeviceId = deviceId,
                        serviceUuid = endpoint.serviceUuid,
                        characteristicUuid = endpoint.characteristicUuid,
                    ),
                )
            }
        }
    }

    override suspend fun disconnect() {
        controlMutex.withLock {
            connectionRequested = false
            connectionJob?.cancel()
            activeConnection?.let { closeSafely(it) }
            connectionJob?.join()
            connectionJob = null
            activeConnection = null
            // Cumulative parser counters survive a disconnect. Only the decoders' transient state
            // is cleared.
            resetProtocolState(clearStats = false)
            wearGraceJob?.cancel()
            wearGraceJob = null
            resetWearState(preserveState = false)
            lastSampleUtcMillis = null
            // Keeps the byte and packet totals and the last error category, and clears only the
            // live signal fields and the attempt count.
            mutableDiagnostics.value = mutableDiagnostics.value.copy(
                latestPoorSignal = null,
                latestSampleValid = false,
                reconnectAttempt = 0,
            )
            mutableConnectionState.value = EegConnectionState.DISCONNECTED
        }
    }

    // Each pass is one connection attempt. A failure either schedules the next attempt or ends the
    // loop, and the finally block always runs finishConnection, including on cancellation.
    private suspend fun connectionLoop(config: BluetoothConnectionConfig) {
        var reconnectAttempt = 0
        try {
            while (connectionRequested) {
                val access = transport.accessState()
                mutableAccessState.value = access
                // A return here still goes through the finally block. Because connectionRequested
                // stays true, the access-derived state set just above is kept.
                if (access != BluetoothAccessState.READY) {
                    mutableConnectionState.value = access.connectionState()
                    scheduleWearStateClear()
                    return // 蓝牙不可用或缺少权限时不再重试
                }
                mutableConnectionState.value =
                    if (reconnectAttempt == 0) EegConnectionState.CONNECTING else EegConnectionState.RECONNECTING
                updateDiagnostics(reconnectAttempt = reconnectAttempt)
                try {
                    resetProtocolState(clearStats = false)
                    // 重连时保留上次的佩戴状态
                    fastWearStateDetector.reset(preserveState = true)
                    // Opening is bounded by the config's connectTimeoutMillis. A timeout lands in
                    // the TimeoutCancellationException clause below with activeConnection still
                    // null.
                    val connection = withTimeout(config.connectTimeoutMillis) {
                        transport.open(config)
                    }
                    // Stored so connect() and disconnect() can close it from outside this
                    // coroutine.
                    activeConnection = connection
                    foregroundController.start()
                    readUntilDisconnected(connection, config)
                    // 数据流正常结束也按失败处理，进入重连流程
                    throw EOFException("stream-ended")
                } catch (timeout: TimeoutCancellationException) {
                    // A timeout is classified by how far things got. No open connection means the
                    // open timed out. Otherwise the parser counters, cumulative since connect(),
                    // distinguish no bytes at all, bytes without a recognized frame, and frames
                    // followed by silence.
                    val category = when {
                        activeConnection == null -> timeout.safeCategory()
                        parserBytesReceived() == 0L -> "未收到脑电数据"
                        parserPacketsParsed() == 0L -> "未识别到脑电数据协议"
                        else -> "脑电数据已中断"
                    }
                    closeActiveConnection()
                    reconnectAttempt = nextAttemptAfterFailure(category, reconnectAttempt) ?: return
                } catch (ex: CancellationException) {
                    // Caught after TimeoutCancellationException, so timeouts are retried while a
                    // real cancellation from connect() or disconnect() ends the loop.
                    throw ex
                } catch (ex: SecurityException) {
                    // A permission failure ends the loop without retrying and reports
                    // PERMISSION_REQUIRED in both the access state and the connection state.
                    closeActiveConnection()
                    activeConnection = null
                    resetProtocolState(clearStats = false)
                    scheduleWearStateClear()
                    clearLiveSignalDiagnostics()
                    updateDiagnostics(errorCategory = ex.safeCategory())
                    mutableAccessState.value = BluetoothAccessState.PERMISSION_REQUIRED
                    mutableConnectionState.value = EegConnectionState.PERMISSION_REQUIRED
                    return
                } catch (ex: Exception) {
                    // This also catches the stream-ended EOFException thrown after a normal end of
                    // reading, so that case is retried like any other failure.
                    val category = ex.safeCategory()
                    closeActiveConnection()
                    reconnectAttempt = nextAttemptAfterFailure(category, reconnectAttempt) ?: return
                }
            }
        } finally {
            // Closes whatever connection is still open on every exit path before the final state
            // is settled.
            closeActiveConnection()
            finishConnection()
        }
    }

    // Returns the next attempt number after waiting out its delay, or null to stop the loop.
    // Example: with maxReconnectAttempts = 3, failures at attempts 0, 1 and 2 lead to attempts 1,
    // 2 and 3 with 1 s, 2 s and 3 s delays. A failure at attempt 3 then sets ERROR, for four opens
    // in total.
    private suspend fun nextAttemptAfterFailure(category: String, attempt: Int): Int? {
        activeConnection = null
        resetProtocolState(clearStats = false)
        fastWearStateDetector.reset(preserveState = true)
        scheduleWearStateClear()
        clearLiveSignalDiagnostics()
        updateDiagnostics(errorCategory = category)
        // After a disconnect request the loop stops quietly and leaves the state to
        // finishConnection.
        if (!connectionRequested) return null
        if (attempt >= maxReconnectAttempts) {
            mutableConnectionState.value = EegConnectionState.ERROR
            return null
        }
        val next = attempt + 1
        mutableConnectionState.value = EegConnectionState.RECONNECTING
        updateDiagnostics(reconnectAttempt = next)
        reconnectDelay(reconnectDelayMillis(next))
        return next
    }

    // Runs once per loop exit. Only when no connection is still requested does it clear wear state
    // and report DISCONNECTED. Otherwise a state set by the loop, such as ERROR, BLUETOOTH_OFF or
    // PERMISSION_REQUIRED, stays visible.
    private fun finishConnection() {
        activeConnection = null
        resetProtocolState(clearStats = false)
        clearLiveSignalDiagnostics()
        foregroundController.stop()
        if (!connectionRequested) {
            wearGraceJob?.cancel()
            resetWearState(preserveState = false)
            mutableConnectionState.value = EegConnectionState.DISCONNECTED
        }
    }

    private suspend fun closeActiveConnection() {
        activeConnection?.let { closeSafely(it) }
    }

    private suspend fun readUntilDisconnected(connection: TgamTransportConnection, config: BluetoothConnectionConfig) {
        // The buffer is reused for every read. Each chunk is handed to the parser as a copy
        // trimmed to count.
        val buffer = ByteArray(512)
        while (connectionRequested) {
            coroutineContext.ensureActive()
            // A read that takes longer than readTimeoutMillis throws TimeoutCancellationException,
            // which connectionLoop treats as a stalled stream.
            val count = withTimeout(readTimeoutMillis) { connection.read(buffer) }
            // A negative count ends the stream. connectionLoop then throws EOFException and
            // reconnects.
            if (count < 0) return
            if (count == 0) continue
            require(count <= buffer.size) { "transport returned an invalid byte count" }
            // The parser's cumulative stats are compared before and after the feed to get this
            // chunk's own counts.
            val before = packetParser.stats
            val receivedAt = clock.nowMillis()
            val packets = packetParser.feed(buffer.copyOf(count))
            val after = packetParser.stats
            // Discarded bytes and unsupported versions both count as failures. Example: a chunk
            // that parses 3 packets and discards 5 bytes adds 3 success entries and 5 failure
            // entries.
            recordRecentEvents(
                now = receivedAt,
                parsed = after.packetsParsed - before.packetsParsed,
                failures = (after.discardedBytes - before.discardedBytes) +
                    (after.unsupportedVersions - before.unsupportedVersions),
            )
            // Each attempt starts in CONNECTING or RECONNECTING, so this fires once per attempt,
            // on its first parsed frame. It saves the connection and clears the attempt count and
            // error category.
            if (packets.isNotEmpty() && mutableConnectionState.value != EegConnectionState.CONNECTED) {
                rememberVerifiedConnection(config)
                mutableConnectionState.value = EegConnectionState.CONNECTED
                updateDiagnostics(reconnectAttempt = 0, errorCategory = null)
            }
            packets.forEach { packet ->
                wearGraceJob?.cancel()
                wearGraceJob = null
                mutableWearState.value = fastWearStateDetector.accept(packet, connection.leadOff)
                // Diagnostics are refreshed for every packet, even when the signal processor
                // produces no sample from it.
                mutableDiagnostics.value = diagnosticsFromParser(
                    lastValidPacketUtcMillis = receivedAt,
                    batteryPercent = connection.batteryPercent,
                )
                signalProcessor.accept(packet, receivedAt, connection.leadOff)?.let { sample ->
                    mutableSamples.emit(sample)
                    lastSampleUtcMillis = receivedAt
                    mutableDiagnostics.value = diagnosticsFromParser(
                        lastValidPacketUtcMillis = receivedAt,
                        latestPoorSignal = sample.poorSignal,
                        latestSampleValid = SignalInterpreter.isValid(sample),
                        batteryPercent = connection.batteryPercent,
                    )
                }
                alphaProcessor.accept(packet, receivedAt, connection.leadOff).forEach { event ->
                    mutableAlphaStimulusEvents.tryEmit(event)
                }
            }
            // A chunk without a complete frame ages the sample validity. Example: last sample at
            // 10_000 ms and this chunk at 11_600 ms gives 1_600, outside 0..1_500, so
            // latestSampleValid becomes false. A negative gap also fails the check.
            if (packets.isEmpty()) {
                val lastSampleMillis = lastSampleUtcMillis
                val sampleStillValid = lastSampleMillis != null &&
                    (0L..1_500L).contains(receivedAt - lastSampleMillis)
                mutableDiagnostics.value = diagnosticsFromParser(
                    lastValidPacketUtcMillis = mutableDiagnostics.value.lastValidPacketUtcMillis,
                    latestPoorSignal = mutableDiagnostics.value.latestPoorSignal,
                    latestSampleValid = mutableDiagnostics.value.latestSampleValid && sampleStillValid,
                    batteryPercent = connection.batteryPercent,
                )
            }
        }
    }

    private fun recordRecentEvents(now: Long, parsed: Long, failures: Long) {
        // Counts are capped at Int.MAX_VALUE before use as repeat counts. A count of zero or below
        // adds no entries.
        repeat(parsed.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()) {
            recentPacketEvents.addLast(now to false)
        }
        repeat(failures.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()) {
            recentPacketEvents.addLast(now to true)
        }
        // Entries are in time order, so pruning from the front drops every entry older than 60 s
        // relative to now.
        while (recentPacketEvents.firstOrNull()?.let { now - it.first > 60_000L } == true) {
            recentPacketEvents.removeFirst()
        }
    }

    private fun rememberVerifiedConnection(config: BluetoothConnectionConfig) {
        // The endpoint is matched with case-insensitive UUID comparison. Nothing is saved if the
        // endpoint is no longer listed.
        val endpoint = mutableEndpoints.value.find {
            it.serviceUuid.equals(config.serviceUuid, ignoreCase = true) &&
                it.characteristicUuid.equals(config.characteristicUuid, ignoreCase = true)
        } ?: return
        val selectedDevice = mutableDevices.value.firstOrNull { it.runtimeId == config.runtimeDeviceId }
        val remembered = RememberedTgamConnection(
            runtimeDeviceId = config.runtimeDeviceId,
            displayName = selectedDevice?.displayName ?: rememberedConnection?.displayName ?: Ads1299BleProfile.DEVICE_NAME,
            serviceUuid = endpoint.serviceUuid,
            characteristicUuid = endpoint.characteristicUuid,
            supportsNotify = endpoint.supportsNotify,
            supportsIndicate = endpoint.supportsIndicate,
        )
        // The store is written only when something changed, so reconnects to the same device do
        // not save again.
        if (remembered != rememberedConnection) {
            connectionStore.save(remembered)
            rememberedConnection = remembered
        }
    }

    // One second per attempt, capped at MAX_RECONNECT_DELAY_SECONDS. Example: attempt 3 waits
    // 3_000 ms, and attempt 25 waits 10_000 ms.
    private fun reconnectDelayMillis(attempt: Int): Long =
        attempt.coerceAtMost(MAX_RECONNECT_DELAY_SECONDS).toLong() * 1_000L

    private fun resetProtocolState(clearStats: Boolean) {
        packetParser.reset(clearStats)
        signalProcessor.reset()
        alphaProcessor.reset()
    }

    private fun resetWearState(preserveState: Boolean) {
        fastWearStateDetector.reset(preserveState = preserveState)
        if (!preserveState) mutableWearState.value = false
    }

    // Does nothing when the headset is not marked worn. Otherwise the worn state is cleared after
    // the grace period unless the connection is back to CONNECTED by then; an arriving packet
    // cancels the job.
    private fun scheduleWearStateClear() {
        if (!mutableWearState.value) return
        wearGraceJob?.cancel()
        wearGraceJob = scope.launch {
            delay(WEAR_RECONNECT_GRACE_MILLIS)
            if (mutableConnectionState.value != EegConnectionState.CONNECTED) {
                resetWearState(preserveState = false)
            }
        }
    }

    private fun parserBytesReceived(): Long = packetParser.stats.bytesReceived
    private fun parserPacketsParsed(): Long = packetParser.stats.packetsParsed

    // Counters always come from the parser's current stats. The remaining fields default to their
    // present values, so callers pass only what changed. Example: 90 success and 10 failure
    // entries in the window give a failure rate of 0.1.
    private fun diagnosticsFromParser(
        lastValidPacketUtcMillis: Long? = mutableDiagnostics.value.lastValidPacketUtcMillis,
        latestPoorSignal: Int? = mutableDiagnostics.value.latestPoorSignal,
        latestSampleValid: Boolean = mutableDiagnostics.value.latestSampleValid,
        batteryPercent: Int? = mutableDiagnostics.value.batteryPercent,
    ): TgamDiagnostics {
        val snapshot = packetParser.stats
        val recentFailures = recentPacketEvents.count { it.second }
        val failureRate = if (recentPacketEvents.isEmpty()) 0.0 else {
            recentFailures.toDouble() / recentPacketEvents.size.toDouble()
        }
        return mutableDiagnostics.value.copy(
            bytesReceived = snapshot.bytesReceived,
            packetsParsed = snapshot.packetsParsed,
            sampleLossCount = snapshot.lostSamples,
            discardedBytes = snapshot.discardedBytes,
            protocolErrors = snapshot.outOfOrderPackets + snapshot.unsupportedVersions,
            recentPacketFailureRate = failureRate,
            lastValidPacketUtcMillis = lastValidPacketUtcMillis,
            latestPoorSignal = latestPoorSignal,
            latestSampleValid = latestSampleValid,
            batteryPercent = batteryPercent,
        )
    }

    // errorCategory defaults to the current value. Passing null explicitly clears it, while a null
    // reconnectAttempt keeps the current count.
    private fun updateDiagnostics(
        reconnectAttempt: Int? = null,
        errorCategory: String? = mutableDiagnostics.value.lastErrorCategory,
    ) {
        mutableDiagnostics.value = mutableDiagnostics.value.copy(
            reconnectAttempt = reconnectAttempt ?: mutableDiagnostics.value.reconnectAttempt,
            lastErrorCategory = errorCategory,
        )
    }

    // Also clears lastSampleUtcMillis, so a later chunk without frames cannot mark an old sample
    // valid.
    private fun clearLiveSignalDiagnostics() {
        lastSampleUtcMillis = null
        mutableDiagnostics.value = mutableDiagnostics.value.copy(
            latestPoorSignal = null,
            latestSampleValid = false,
            batteryPercent = null,
        )
    }

    private suspend fun closeSafely(connection: TgamTransportConnection) {
        // Any exception from close is dropped so teardown continues.
        runCatching { connection.close() }
    }

    // EOFException must come before IOException because it is one. TimeoutCancellationException is
    // matched first.
    private fun Exception.safeCategory(): String = when (this) {
        is TimeoutCancellationException -> "连接超时"
        is SecurityException -> "权限不足"
        is EOFException -> "数据流已结束"
        is IOException -> "蓝牙读写失败"
        is IllegalArgumentException -> "连接配置无效"
        else -> "连接失败"
    }

    private fun BluetoothAccessState.connectionState(): EegConnectionState = when (this) {
        BluetoothAccessState.READY -> EegConnectionState.DISCONNECTED
        BluetoothAccessState.UNSUPPORTED -> EegConnectionState.BLUETOOTH_UNAVAILABLE
        BluetoothAccessState.DISABLED -> EegConnectionState.BLUETOOTH_OFF
        BluetoothAccessState.PERMISSION_REQUIRED -> EegConnectionState.PERMISSION_REQUIRED
    }

    private companion object {
        const val BLE_SCAN_DURATION_MILLIS = 5_000L
        const val SERVICE_DISCOVERY_TIMEOUT_MILLIS = 20_000L
        const val MAX_RECONNECT_DELAY_SECONDS = 10
        const val WEAR_RECONNECT_GRACE_MILLIS = 2_000L
    }
}
