package com.jalromex.eegdream.eeg.bluetooth

import android.app.Notification
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ServiceInfo
import org.junit.Assert.assertEquals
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
    fun `posts its ongoing notification and switches its text between connected and collecting`() {
        val app = RuntimeEnvironment.getApplication()
        val info = app.packageManager.getServiceInfo(ComponentName(app, EegCollectionService::class.java), 0)
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE, info.foregroundServiceType)

        val controller = Robolectric.buildService(EegCollectionService::class.java).create().startCommand(0, 1)
        val shadow = shadowOf(controller.get())
        fun title() = shadow.lastForegroundNotification.extras.getCharSequence(Notification.EXTRA_TITLE).toString()
        assertTrue(shadow.isLastForegroundNotificationAttached)
        assertEquals(EegCollectionService.CHANNEL_ID, shadow.lastForegroundNotification.channelId)
        assertTrue(shadow.lastForegroundNotification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals("脑电头环已连接", title())

        fun setActive(active: Boolean, startId: Int) = controller.withIntent(
            Intent(app, EegCollectionService::class.java)
                .setAction("com.jalromex.eegdream.SET_COLLECTION_ACTIVE")
                .putExtra("collection_active", active),
        ).startCommand(0, startId)
        setActive(true, 2)
        assertEquals("正在采集脑电数据", title())
        setActive(false, 3)
        assertEquals("脑电头环已连接", title())
    }
}
