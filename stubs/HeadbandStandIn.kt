// A stand-in for the EEG headband "EEG-0830" (an ADS1299 board on Bluetooth LE), so that the app's
// own Bluetooth code runs under Robolectric: on Robolectric's Bluetooth shadows it makes BLE
// available, advertises, serves the headband's GATT profile and, once notifications are enabled,
// streams ADS1299 frames in real time from a background thread, as the board does on a phone.
package com.jalromex.eegdream.stubs

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.pm.PackageManager
import java.util.Random
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin
import org.robolectric.Shadows.shadowOf

class HeadbandStandIn private constructor(device: BluetoothDevice) {
    /** Amplitudes in µV of the rhythms the headband picks up (2, 6, 10 and 20 Hz) and of its noise. */
    data class Rhythm(val delta: Double, val theta: Double, val alpha: Double, val beta: Double, val noise: Double = 3.0) {
        companion object {
            val AWAKE = Rhythm(delta = 10.0, theta = 6.0, alpha = 8.0, beta = 12.0)
            val RELAXED = Rhythm(delta = 10.0, theta = 8.0, alpha = 35.0, beta = 5.0)
            val DROWSY = Rhythm(delta = 15.0, theta = 30.0, alpha = 8.0, beta = 4.0)
            val DEEP_SLEEP = Rhythm(delta = 70.0, theta = 15.0, alpha = 4.0, beta = 2.0)
        }
    }

    private class Link(
        val gatt: BluetoothGatt,
        val data: BluetoothGattCharacteristic,
        val leadOff: BluetoothGattCharacteristic,
        val battery: BluetoothGattCharacteristic,
    ) {
        var reportedLeadOff: Boolean? = null
        var reportedBattery = false
    }

    @Volatile private var rhythm = Rhythm.AWAKE
    @Volatile private var leadOff = false
    private val links = CopyOnWriteArrayList<Link>()
    private val random = Random(830)
    private var sampleIndex = 0L
    private val radio = Executors.newSingleThreadScheduledExecutor { Thread(it, "headband").apply { isDaemon = true } }

    init {
        shadowOf(device).setGattConnectionInterceptor { gatt -> serve(gatt) }
        radio.scheduleAtFixedRate(::sendFrame, FRAME_MILLIS, FRAME_MILLIS, TimeUnit.MILLISECONDS)
    }

    /** Changes the signal's mix from now on, e.g. to [Rhythm.RELAXED] for more alpha. */
    fun setRhythm(rhythm: Rhythm) {
        this.rhythm = rhythm
    }

    /** The firmware reports electrodes off (lead-off status 1) or back on the skin (status 0). */
    fun setLeadOff(leadOff: Boolean) {
        this.leadOff = leadOff
    }

    /** The radio link is lost: every connected client sees a disconnect. */
    fun dropLink() {
        links.forEach { shadowOf(it.gatt).notifyDisconnection(ADDRESS) }
    }

    /** Powers the headband off. */
    fun detach() {
        radio.shutdownNow()
        dropLink()
    }

    // Each new client gets its own GATT table, with every CCCD off, as on a fresh connection.
    private fun serve(gatt: BluetoothGatt) {
        val data = characteristic(DATA, BluetoothGattCharacteristic.PROPERTY_NOTIFY)
        val leadOff = characteristic(LEAD_OFF, BluetoothGattCharacteristic.PROPERTY_NOTIFY)
        val battery = characteristic(BATTERY_LEVEL, BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_READ)
        val shadow = shadowOf(gatt)
        shadow.addDiscoverableService(service(SERVICE, data, leadOff))
        shadow.addDiscoverableService(service(BATTERY_SERVICE, battery))
        listOf(data, leadOff, battery).forEach(shadow::allowCharacteristicNotification)
        links += Link(gatt, data, leadOff, battery)
        // The link comes up a moment later, from the radio thread, not inside connectGatt.
        radio.schedule({ shadow.notifyConnection(ADDRESS) }, 30, TimeUnit.MILLISECONDS)
    }

    private fun sendFrame() {
        val frame = nextFrame()
        links.removeAll { shadowOf(it.gatt).isClosed }
        for (link in links) {
            val shadow = shadowOf(link.gatt)
            if (!shadow.isConnected) continue
            val callback = shadow.gattCallback
            if (link.reportedLeadOff != leadOff && link.leadOff.notifying()) {
                link.reportedLeadOff = leadOff
                callback.onCharacteristicChanged(link.gatt, link.leadOff, byteArrayOf(if (leadOff) 1 else 0))
            }
            if (!link.reportedBattery && link.battery.notifying()) {
                link.reportedBattery = true
                callback.onCharacteristicChanged(link.gatt, link.battery, byteArrayOf(BATTERY_PERCENT))
            }
            if (link.data.notifying()) callback.onCharacteristicChanged(link.gatt, link.data, frame)
        }
    }

    // 0xA1, first sample's sequence (LE16), sample count, then 5 big-endian signed 24-bit samples.
    private fun nextFrame(): ByteArray {
        val first = sampleIndex
        sampleIndex += SAMPLES_PER_FRAME
        val header = byteArrayOf(0xA1.toByte(), first.toByte(), (first shr 8).toByte(), SAMPLES_PER_FRAME.toByte())
        return header + ByteArray(SAMPLES_PER_FRAME * 3).also { samples ->
            repeat(SAMPLES_PER_FRAME) { i ->
                val counts = (microvolts((first + i) / SAMPLE_RATE_HZ) / MICROVOLTS_PER_COUNT).roundToInt()
                samples[i * 3] = (counts shr 16).toByte()
                samples[i * 3 + 1] = (counts shr 8).toByte()
                samples[i * 3 + 2] = counts.toByte()
            }
        }
    }

    private fun microvolts(seconds: Double): Double = with(rhythm) {
        fun wave(hz: Double) = sin(2 * PI * hz * seconds)
        delta * wave(2.0) + theta * wave(6.0) + alpha * wave(10.0) + beta * wave(20.0) + noise * random.nextGaussian()
    }

    companion object {
        const val NAME = "EEG-0830"
        const val ADDRESS = "C4:DE:E2:08:30:01"
        private val SERVICE = UUID.fromString("77e10000-5bd1-4f95-9e67-2f2493d0a001")
        private val DATA = UUID.fromString("77e10001-5bd1-4f95-9e67-2f2493d0a001")
        private val LEAD_OFF = UUID.fromString("77e10002-5bd1-4f95-9e67-2f2493d0a001")
        private val BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb")
        private val BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb")
        private val CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        private const val SAMPLES_PER_FRAME = 5
        private const val SAMPLE_RATE_HZ = 250.0
        private const val FRAME_MILLIS = 20L
        private const val BATTERY_PERCENT: Byte = 87
        /** Gain 24, 4.5 V reference: 2 * 4.5 V / 24 / 2^24 per count. */
        private const val MICROVOLTS_PER_COUNT = 9.0e6 / 24 / 16_777_216

        /**
         * Makes Bluetooth LE usable on the phone (feature, adapter on) and puts the
         * headband in range, advertising its name.
         */
        fun attach(context: Context): HeadbandStandIn {
            val app = context.applicationContext as android.app.Application
            shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
            app.getSystemService(BluetoothManager::class.java)!!.adapter.enable()
            return HeadbandStandIn(advertise(app, ADDRESS, NAME, rssi = -52))
        }

        /** Puts a device in range that advertises [name]; it serves no GATT unless it is the headband. */
        fun advertise(context: Context, address: String, name: String, rssi: Int): BluetoothDevice {
            val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
            val device = adapter.getRemoteDevice(address)
            val nameBytes = name.toByteArray()
            val advertisement = byteArrayOf(2, 0x01, 0x06, (nameBytes.size + 1).toByte(), 0x09) + nameBytes
            val record = ScanRecord::class.java.getMethod("parseFromBytes", ByteArray::class.java).invoke(null, advertisement) as ScanRecord
            @Suppress("DEPRECATION")
            shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, record, rssi, System.nanoTime()))
            return device
        }

        private fun characteristic(uuid: UUID, properties: Int) =
            BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_READ).apply {
                addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
            }

        private fun service(uuid: UUID, vararg characteristics: BluetoothGattCharacteristic) =
            BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply { characteristics.forEach(::addCharacteristic) }

        private fun BluetoothGattCharacteristic.notifying() =
            getDescriptor(CCCD)?.value?.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == true
    }
}
