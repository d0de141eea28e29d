/*
 * Holds one static helper for a wakeup alarm that tolerates device idle; @JvmStatic also exposes
 * it to Java as a plain static method.
 */
package compat

import android.app.AlarmManager
import android.app.PendingIntent

object AlarmCompat {
    // An ELAPSED_REALTIME_WAKEUP alarm that fires while the device idles too (API 23+; the caller checks).
    @JvmStatic
    fun setAlarmAllowWhileIdle(alarm: AlarmManager, triggerAt: Long, pendingIntent: PendingIntent) {
        // triggerAt is read on the elapsedRealtime clock, not wall-clock time.
        alarm.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pendingIntent)
    }
}
