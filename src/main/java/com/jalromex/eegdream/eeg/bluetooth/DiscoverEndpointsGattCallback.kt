/*
 * Receives GATT events while endpoints are being discovered and turns each relevant event into one
 * result for the transport's finishDiscovery: either a list of characteristics that can notify or
 * indicate, or an IOException. On connect, it asks the transport to schedule service discovery and
 * gives it a failure handler that routes messages back to finishDiscovery. The later
 * service-discovery result is then scanned for endpoints. Every path passes on the same completion
 * flag, continuation and GATT reference that it was built with.
 */
package com.jalromex.eegdream.eeg.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

@SuppressLint("MissingPermission")
internal class DiscoverEndpointsGattCallback(
    private val transport: AndroidBleTgamTransport,
    private val completed: AtomicBoolean,
    private val continuation: CancellableContinuation<List<TgamGattEndpoint>>,
    private val gatt: Ref.ObjectRef<BluetoothGatt?>,
) : BluetoothGattCallback() {
    override fun onConnectionStateChange(connectedGatt: BluetoothGatt, status: Int, newState: Int) {
        // A non-success status ends discovery with an error that quotes the numeric status before
        // newState is checked, so a failed status that reports STATE_CONNECTED still fails.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            transport.finishDiscovery(
                completed = completed,
                continuation = continuation,
                gatt = gatt,
                endpoints = null,
                error = IOException("GATT connection failed ($status)"),
            )
            return
        }

        // States other than connected and disconnected are ignored.
        when (newState) {
            BluetoothProfile.STATE_CONNECTED -> {
                // High connection priority is requested before service discovery is scheduled.
                connectedGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)
                transport.scheduleServiceDiscovery(
                    connectedGatt,
                    completed,
                    DiscoverEndpointsFailureHandler(completed, transport, continuation, gatt),
                )
            }
            // A disconnect that arrives with a success status also ends discovery with an error.
            BluetoothProfile.STATE_DISCONNECTED -> {
                transport.finishDiscovery(
                    completed = completed,
                    continuation = continuation,
                    gatt = gatt,
                    endpoints = null,
                    error = IOException("GATT disconnected during discovery"),
                )
            }
        }
    }

    override fun onServicesDiscovered(discoveredGatt: BluetoothGatt, status: Int) {
        // A failed discovery status is reported with its number, and no services are read.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            transport.finishDiscovery(
                completed = completed,
                continuation = continuation,
                gatt = gatt,
                endpoints = null,
                error = IOException("GATT service discovery failed ($status)"),
            )
            return
        }

        // A characteristic is kept only if its properties bitmask has the notify or indicate bit
        // set. For example, a characteristic with the read and notify bits gives supportsNotify
        // true and supportsIndicate false, while one with only the read bit is dropped. UUIDs are
        // stored as strings.
        val endpoints = discoveredGatt.services.flatMap { service ->
            service.characteristics.mapNotNull { char ->
                val notify = (char.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                val indicate = (char.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
                if (notify || indicate) {
                    TgamGattEndpoint(
                        serviceUuid = service.uuid.toString(),
                        characteristicUuid = char.uuid.toString(),
                        supportsNotify = notify,
                        supportsIndicate = indicate,
                    )
                } else null
            }
        }
        // If no characteristic qualifies, an empty list is still passed as endpoints rather than
        // as an error.
        transport.finishDiscovery(
            completed = completed,
            continuation = continuation,
            gatt = gatt,
            endpoints = endpoints,
            error = null,
        )
    }
}
