/*
 * Checks that AndroidCollectionForegroundController's calls reach EegCollectionService as start
 * intents. Each intent is delivered to one Robolectric service by hand, and the title of the
 * foreground notification is read after each one. The test also checks the manifest's foreground
 * service type, the channel and the ongoing flag, and that stop sends a stop for the service and
 * that later calls start nothing.
 */
package com.jalromex.eegdream.eeg.bluetooth

import android.app.Notification
import android.content.ComponentName
import android.content.pm.ServiceInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EegCollectionServiceTest {
    @Test
    fun `the controller's calls show the ongoing notification, switch its text, then stop the service`() {
        val app = RuntimeEnvironment.getApplication()
        val component = ComponentName(app, EegCollectionService::class.java)
        // The manifest must declare the connected-device foreground type for this service.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE, app.packageManager.getServiceInfo(component, 0).foregroundServiceType)

        // The system hands each intent that the controller sends to the one running service.
        val foreground = AndroidCollectionForegroundController(app)
        val service = Robolectric.buildService(EegCollectionService::class.java).create()
        val shadow = shadowOf(service.get())
        var startId = 0
        // Takes the next intent the controller started, runs it through onStartCommand with a new
        // start id and returns the notification title that results.
        fun deliver(): String {
            service.withIntent(shadowOf(app).nextStartedService).startCommand(0, ++startId)
            return shadow.lastForegroundNotification.extras.getCharSequence(Notification.EXTRA_TITLE).toString()
        }

        foreground.start()
        assertEquals("脑电头环已连接", deliver())
        // The first delivery must put the service in the foreground with its notification
        // attached.
        assertTrue(shadow.isLastForegroundNotificationAttached)
        assertEquals(EegCollectionService.CHANNEL_ID, shadow.lastForegroundNotification.channelId)
        assertTrue(shadow.lastForegroundNotification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        foreground.setCollectionActive(true)
        // Marking collection active switches the title, and marking it inactive switches it back.
        assertEquals("正在采集脑电数据", deliver())
        foreground.setCollectionActive(false)
        assertEquals("脑电头环已连接", deliver())

        foreground.stop()
        // stop sends a stop request for this service's component.
        assertEquals(component, shadowOf(app).nextStoppedService.component)
        // Once stopped, marking the collection inactive starts nothing.
        foreground.setCollectionActive(false)
        assertNull(shadowOf(app).nextStartedService)
    }
}
