/*
 * Turns an uncaught exception into a delayed relaunch of MainActivity. The end of a five-minute
 * crash pause is written to the crash_pause file on the elapsedRealtime clock.
 * KeepOnTopHelper.getCrashPauseRemaining reads that file back, so a second crash inside the pause
 * ends the process without arming another alarm.
 */
package app.background

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.evvevia.evvevia.MainActivity
import java.io.File

/**
 * On an uncaught exception, unless a crash pause runs already, sets the crash pause and has
 * AlarmManager start MainActivity again shortly; then ends the process.
 */
class CrashRestartHandler(private val activity: Activity) : Thread.UncaughtExceptionHandler {

    companion object {
        /**
         * Volatile, so a write from one thread is seen by the others; newProcess in the tests
         * resets it.
         */
        @kotlin.jvm.Volatile var installed = false
        private const val CRASH_PAUSE_MS = 300_000L
        private const val RESTART_DELAY_MS = 3_000L
        private const val REQ_RESTART = 7733
    }

    override fun uncaughtException(thread: Thread, error: Throwable) {
        try {
            val ctx = activity.applicationContext
            if (KeepOnTopHelper.getCrashPauseRemaining(ctx) <= 0L) {
                val now = SystemClock.elapsedRealtime()
                // Stores the end of the pause, not its start: at now 1_000_000 the file holds
                // 1_300_000.
                File(ctx.filesDir, "crash_pause").writeText((now + CRASH_PAUSE_MS).toString())
                val pi = PendingIntent.getActivity(
                    ctx,
                    REQ_RESTART,
                    Intent(ctx, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
                val alarm = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                // A one-shot alarm that wakes the device 3 s after the crash, on the same
                // elapsedRealtime clock.
                alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, now + RESTART_DELAY_MS, pi)
            }
        } catch (_: Throwable) {
        }
        // This is outside the try, so the process ends even when writing the file or setting the
        // alarm fails.
        android.os.Process.killProcess(android.os.Process.myPid())
    }
}
