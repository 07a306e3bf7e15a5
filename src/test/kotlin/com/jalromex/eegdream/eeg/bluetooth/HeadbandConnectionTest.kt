/*
 * Runs DefaultBluetoothTgamDataSource, wired with the Android transport, foreground controller and
 * connection store, against HeadbandStandIn on Robolectric's Bluetooth shadows. Each test first
 * attaches the headband and grants the scan and connect permissions. The teardown disconnects the
 * source before powering the headband off. The first test goes through scan, select, service
 * refresh, connect and data verification, then builds a second source that must find the saved
 * connection. The other tests start from a connection written straight into the store and check
 * how lead-off and a dropped link are handled.
 */
package com.jalromex.eegdream.eeg.bluetooth

import android.Manifest
import com.jalromex.eegdream.eeg.EegConnectionState
import com.jalromex.eegdream.stubs.HeadbandStandIn
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HeadbandConnectionTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var headband: HeadbandStandIn
    /**
     * Assigned in each test and replaced by connectRemembered, so detach() disconnects the last
     * source built.
     */
    private lateinit var source: DefaultBluetoothTgamDataSource

    @Before
    fun attach() {
        headband = HeadbandStandIn.attach(app)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    }

    @After
    fun detach() = runBlocking {
        source.disconnect()
        headband.detach()
    }

    @Test
    fun pickedHeadbandIsRememberedOnceVerifiedAndTheNextStartConnectsToItWithoutAScan() = runBlocking {
        // At -30 dBm this device is stronger than the headband's -52, yet the assertion below
        // lists the headband first, so the list is not ordered by signal strength alone.
        HeadbandStandIn.advertise(app, "11:22:33:44:55:66", "Thermometer", rssi = -30)
        source = dataSourceAsTheAppBuildsIt()
        assertFalse(source.hasRememberedConnection)
        source.scanDevices()
        assertEquals(listOf(HeadbandStandIn.NAME, "Thermometer"), source.devices.value.map { it.displayName })

        source.selectDevice(HeadbandStandIn.ADDRESS)
        assertEquals(listOf(Ads1299BleProfile.expectedDataEndpoint()), source.endpoints.value)
        // Re-reading the services over GATT finds the same data endpoint.
        assertTrue(source.refreshSelectedDeviceServices())
        assertEquals(listOf(Ads1299BleProfile.expectedDataEndpoint()), source.endpoints.value)
        assertEquals(Ads1299BleProfile.expectedDataEndpoint().runtimeId, source.selectedEndpointId.value)
        source.connect()
        // Suspends until the source has checked data on the selected endpoint; the test name ties
        // remembering the headband to this step, and connectRemembered relies on it.
        withTimeout(5_000) { source.verifyEndpointData() }
        source.disconnect()

        // The next start finds the verified headband in the app's store and connects without a scan.
        connectRemembered()
        // IDLE after connecting shows that the second source reached the headband without
        // scanning.
        assertEquals(BleScanState.IDLE, source.scanState.value)
        val sample = withTimeout(3_000) { source.samples.first() }
        assertTrue("poorSignal ${sample.poorSignal}", sample.poorSignal in 0..50)
        val diagnostics = source.diagnostics.value
        assertTrue(diagnostics.packetsParsed > 0)
        // Each frame's sequence number follows the previous one by exactly its 5 samples, so a
        // contiguous stream must count no loss.
        assertEquals(0L, diagnostics.sampleLossCount)
        // 87 is the single battery value the headband notifies, once per link, after battery
        // notifications are on.
        assertEquals(87, diagnostics.batteryPercent)
    }

    @Test
    fun leadOffReportClearsWearState() = runBlocking {
        remember()
        connectRemembered()
        withTimeout(2_000) { source.wearState.first { it } }
        // The headband sends the new lead-off byte with its next 20 ms frame to every client
        // notifying on that characteristic.
        headband.setLeadOff(true)
        withTimeout(2_000) { source.wearState.first { !it } }
        // Losing electrode contact changes only the wear state, and the link stays connected.
        assertEquals(EegConnectionState.CONNECTED, source.connectionState.value)
    }

    @Test
    fun droppedLinkReconnects() = runBlocking {
        remember()
        connectRemembered()
        headband.dropLink()
        withTimeout(2_000) { source.connectionState.first { it == EegConnectionState.RECONNECTING } }
        withTimeout(5_000) { source.connectionState.first { it == EegConnectionState.CONNECTED } }
        withTimeout(3_000) { source.samples.first() }
        // Makes runBlocking return Unit: the last withTimeout yields a sample, and a JUnit test
        // method must return void.
        Unit
    }

    private fun dataSourceAsTheAppBuildsIt() = DefaultBluetoothTgamDataSource(
        AndroidBleTgamTransport(app),
        AndroidCollectionForegroundController(app),
        AndroidTgamConnectionStore(app),
    )

    private suspend fun connectRemembered() {
        source = dataSourceAsTheAppBuildsIt()
        // Each call builds a fresh source, so this checks the persisted store and not state held
        // in memory.
        assertTrue(source.hasRememberedConnection)
        source.connect()
        withTimeout(5_000) { source.verifyEndpointData() }
    }

    /** The headband as a verified earlier connection left it in the app's store. */
    private fun remember() = AndroidTgamConnectionStore(app).save(
        RememberedTgamConnection(
            HeadbandStandIn.ADDRESS, HeadbandStandIn.NAME, Ads1299BleProfile.SERVICE_UUID,
            Ads1299BleProfile.DATA_CHARACTERISTIC_UUID, supportsNotify = true, supportsIndicate = false,
        ),
    )
}
