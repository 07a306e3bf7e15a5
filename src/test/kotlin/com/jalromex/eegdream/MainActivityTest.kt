/*
 * Drives MainActivity through its screens under Robolectric, reading and tapping visible texts
 * with PhoneScreen. The tests cover the permission request and its error, connecting to a
 * HeadbandStandIn, moving through sleep aid into collection, exiting with the session saved, and
 * picking the headband from the device picker. The activity is built lazily, so each test first
 * sets up system features or attaches the headband and only then touches the screen.
 */
package com.jalromex.eegdream

import android.Manifest
import android.content.pm.PackageManager
import com.jalromex.eegdream.data.DreamDatabase
import com.jalromex.eegdream.stubs.HeadbandStandIn
import com.jalromex.eegdream.stubs.PhoneScreen
import com.jalromex.eegdream.stubs.SpeakerStandIn
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Only the tests that attach a headband set this; the others leave it null.
     */
    private var headband: HeadbandStandIn? = null
    /**
     * Lazy, so Robolectric builds and sets up the activity only on first use, after the test has
     * prepared features and devices.
     */
    private val controller = lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }
    private val activity get() = controller.value.get()
    /**
     * The first use of screen is what creates the activity.
     */
    private val screen by lazy { PhoneScreen(activity) }

    @After
    fun detach() {
        // Detaches after each test so an attached headband does not carry into the next test.
        headband?.detach()
    }

    @Test
    fun `opens on home, asks for the permissions and shows the answer's error until dismissed`() {
        // Set before the screen is first touched, because the activity reads system features as it
        // starts.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        screen.waitFor("home") { "开始助眠" in screen.texts() }
        assertTrue(screen.texts().containsAll(listOf("助眠模式", "声景记录", "我的", "头环：未连接", "开始脑波音乐", "开始采集")))

        // Takes the permission request that the activity made while starting, so that it can be
        // answered by hand below.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(
            listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS),
            request.requestedPermissions.toList(),
        )
        // Answers with all three permissions denied, which makes the screen show its permission
        // error.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(3) { PackageManager.PERMISSION_DENIED })
        screen.waitFor("permission error") { "需要附近设备权限才能连接脑电设备" in screen.texts() }
        // Tapping this label should dismiss the error, which the next wait checks.
        screen.tap("知道了")
        screen.waitFor("error dismissed") { "需要附近设备权限才能连接脑电设备" !in screen.texts() }
    }

    @Test
    @Config(shadows = [SpeakerStandIn::class])
    fun `connect control reaches the headband, sleep aid pauses and goes on into collection, exit saves it`() {
        // Taken before anything runs, so the saved row can be matched to this test by its start
        // time.
        val startedAt = System.currentTimeMillis()
        headband = HeadbandStandIn.attach(app)
        // allowRequestedPermissions is the condition being polled, so the wait repeats until it
        // reports that it answered a request.
        screen.waitFor("permission request") { screen.allowRequestedPermissions() }
        // Allowing the permissions opens the device picker over the screen: it is closed first.
        screen.tap("关闭")
        screen.tap("连接头环")
        screen.waitFor("connected") { "头环：已连接" in screen.texts() }

        // Starts sleep aid, which should then show a pause control.
        screen.tap("开始助眠")
        screen.waitFor("sleep aid") { "暂停" in screen.texts() }
        screen.tap("暂停")
        screen.waitFor("paused") { "继续" in screen.texts() }
        // Tapping this label while paused ends sleep aid and should bring up the control that
        // stops collection.
        screen.tap("结束助眠并开始采集")
        screen.waitFor("collection") { "停止采集" in screen.texts() }

        // Switches to the profile tab, where the exit button is.
        screen.tap("我的")
        screen.tap("退出应用")
        // Exiting should finish the activity; the wait polls isFinishing.
        screen.waitFor("finish") { activity.isFinishing }
        // The collection's row, begun incomplete, was finished and saved before the activity ended.
        val newest = runBlocking { DreamDatabase.get(app).appDao().observeSessions().first().first() }
        // Checking startUtcMillis against startedAt shows that the newest row came from this
        // test's collection and not from an earlier session.
        assertTrue(newest.isComplete && newest.startUtcMillis >= startedAt)
    }

    @Test
    fun `device picker lists the headband and a tap on it connects`() {
        headband = HeadbandStandIn.attach(app)
        // A second nearby device with another name and a strong signal, used to check that the
        // picker filters by name.
        HeadbandStandIn.advertise(app, "11:22:33:44:55:66", "Thermometer", rssi = -30)
        screen.waitFor("permission request") { screen.allowRequestedPermissions() }
        screen.tap("关闭")
        screen.tap("选择设备")
        screen.waitFor("picker") { screen.texts().any { it.startsWith(HeadbandStandIn.NAME) } }
        // Only devices whose label starts with the headband's name are listed.
        assertFalse(screen.texts().any { it.startsWith("Thermometer") })
        // The label is matched by prefix because the picker can show more than the name.
        screen.tap(screen.texts().first { it.startsWith(HeadbandStandIn.NAME) })
        screen.waitFor("connected") { "头环：已连接" in screen.texts() }
    }
}
