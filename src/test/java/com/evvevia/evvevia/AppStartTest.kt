/*
 * Checks one launch end to end: the default answers on both channels, the watchdog's repeating
 * alarm and a numeric heartbeat file.
 */
package com.evvevia.evvevia

import android.app.AlarmManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun appStartsWithBothChannelsTheWatchdogAndAHeartbeat() {
        val activity = launch().get()
        assertEquals(false, activity.dart(KIOSK, "isDeviceOwner").value)
        // newProcess cleared hdmiConnected, and while no state is known isHdmiOn answers true.
        assertEquals(true, activity.dart(SCREEN, "isHdmiOn").value)
        val alarms = shadowOf(activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms
        // 300_000 ms is the five-minute repeat interval; KeepOnTopTest's watchdog() picks the
        // alarm by the same value.
        assertTrue(alarms.any { it.interval == 300_000L })
        assertNotNull(File(activity.filesDir, "heartbeat").readText().toLongOrNull())
    }
}
