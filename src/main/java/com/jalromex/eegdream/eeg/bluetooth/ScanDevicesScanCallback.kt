/*
 * Collects BLE scan results into a map keyed by device address and records each device in the
 * transport's knownDevices. The scan ends through finishScanDevices either on a scan failure or 2
 * seconds after the first device whose name reaches the target priority. The completed flag and
 * the fastFinishScheduled flag are shared with the code that started the scan.
 */
package com.jalromex.eegdream.eeg.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class ScanDevicesScanCallback(
    private val completed: AtomicBoolean,
    private val transport: AndroidBleTgamTransport,
    private val continuation: CancellableContinuation<List<TgamDeviceInfo>>,
    private val results: ConcurrentHashMap<String, TgamDeviceInfo>,
    private val scanner: BluetoothLeScanner,
    private val callback: Ref.ObjectRef<ScanCallback?>,
    private val fastFinishScheduled: AtomicBoolean,
) : ScanCallback() {
    @SuppressLint("MissingPermission")
    override fun onScanResult(callbackType: Int, result: ScanResult) = accept(result)

    @SuppressLint("MissingPermission")
    override fun onBatchScanResults(batchResults: MutableList<ScanResult>) {
        // Batched results go through the same accept path as single results.
        batchResults.forEach(::accept)
    }

    override fun onScanFailed(errorCode: Int) {
        // The platform error code is carried in the IOException message.
        transport.finishScanDevices(
            completed = completed,
            continuation = continuation,
            results = results,
            scanner = scanner,
            callback = callback.element,
            failure = IOException("BLE scan failed ($errorCode)"),
        )
    }

    @SuppressLint("MissingPermission")
    private fun accept(result: ScanResult) {
        val device = result.device
        val runtimeId = device.address
        // A repeated address overwrites its earlier entry, so the latest result's name and RSSI
        // win.
        transport.knownDevices[runtimeId] = device
        // A name is chosen from the scan record first, then the device's own name, then a fixed
        // fallback; blank or whitespace-only names count as missing.
        val displayName = result.scanRecord?.deviceName?.trim()?.takeIf { it.isNotEmpty() }
            ?: device.name?.trim()?.takeIf { it.isNotEmpty() }
            ?: "未命名BLE设备"
        results[runtimeId] = TgamDeviceInfo(runtimeId, displayName, result.rssi, true)
        // A high-priority device shortens the scan to a short grace period.
        if (Ads1299BleProfile.devicePriority(displayName) >= AndroidBleTgamTransport.TARGET_DEVICE_PRIORITY && fastFinishScheduled.compareAndSet(false, true)) {
            // compareAndSet lets only the first qualifying result launch the delayed finish, which
            // waits 2000 ms on the transport's scope.
            transport.scope.launch {
                delay(2_000)
                transport.finishScanDevices(completed, continuation, results, scanner, callback.element)
            }
        }
    }

}
