package app.background

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import com.evvevia.evvevia.AdminReceiver
import com.evvevia.evvevia.BootReceiver
import com.evvevia.evvevia.MainActivity
import com.evvevia.evvevia.WatchdogReceiver
import compat.AlarmCompat
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

// "Keep on top": state is kept in marker files under filesDir; alarms to WatchdogReceiver bring
// MainActivity back to the front and make it the Home app while the switch is on.
object KeepOnTopHelper {
    private val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    // Receives HDMI (external display) status changes.
    @kotlin.jvm.Volatile var hdmiListener: HdmiListener? = null

    @kotlin.jvm.Volatile var hdmiDisplayListener: HdmiListener? = null

    // Receives screen on/off changes.
    @kotlin.jvm.Volatile var screenListener: HdmiListener? = null

    // The last HDMI report; null until the first one.
    @kotlin.jvm.Volatile var hdmiConnected: Boolean? = null

    fun onHdmiChanged(connected: Boolean) {
        Log.i(TAG, if (connected) "HDMI connected" else "HDMI disconnected")
        hdmiConnected = connected
        try { hdmiListener?.onHdmiChanged(connected) } catch (_: Throwable) {}
    }

    const val TAG = "JSKeepOnTop"
    private const val M = Build.VERSION_CODES.M
    private const val Q = Build.VERSION_CODES.Q
    private const val SWIPE_AWAY_GRACE_MS = 180_000L
    private const val CRASH_GRACE_MS = 1_800_000L
    private const val BRING_BACK_RETRY_BASE_MS = 30_000L
    private const val REQ_WATCHDOG = 7731
    private const val REQ_FRONT = 7732
    private const val WATCHDOG_INTERVAL_MS = 300_000L
    private const val ACTION_KEEP_ON_TOP_FRONT = "com.evvevia.evvevia.FRONT"

    @kotlin.jvm.Volatile var hdmiReceiverRegistered = false
    @kotlin.jvm.Volatile var userAway: Boolean? = null
    @kotlin.jvm.Volatile var screenReceiverRegistered = false

    /**
     * Only the file's existence matters, not its content.
     */
    fun isKeepOnTopEnabled(context: Context): Boolean = File(context.filesDir, "keep_on_top").exists()

    fun setKeepOnTop(context: Context, enabled: Boolean) {
        try {
            if (enabled) {
                File(context.filesDir, "keep_on_top").writeText("1")
            } else {
                File(context.filesDir, "keep_on_top").delete()
            }
        } catch (_: Throwable) {
        }

        if (!enabled) cancelFrontAlarm(context)

        try {
            context.packageManager.setComponentEnabledSetting(
                ComponentName(context.packageName, "com.evvevia.evvevia.HomeAlias"),
                if (enabled) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP,
            )
        } catch (e: Throwable) {
            Log.w(TAG, "home alias: ${e.message}")
        }

        try {
            val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            // The home activity is pinned only when the app is device owner. Otherwise only the
            // alias enable/disable applies.
            if (dpm.isDeviceOwnerApp(context.packageName)) {
                val admin = ComponentName(context, AdminReceiver::class.java)
                if (enabled) {
                    val filter = IntentFilter(Intent.ACTION_MAIN).apply {
                        addCategory(Intent.CATEGORY_HOME)
                        addCategory(Intent.CATEGORY_DEFAULT)
                    }
                    dpm.addPersistentPreferredActivity(
                        admin,
                        filter,
                        ComponentName(context.packageName, "com.evvevia.evvevia.HomeAlias"),
                    )
                } else {
                    // This clears every persistent preferred activity of this package, not only
                    // the home filter.
                    dpm.clearPackagePersistentPreferredActivities(admin, context.packageName)
                }
            }
        } catch (e: Throwable) {
            Log.w(TAG, "owner home: ${e.message}")
        }
    }

    fun isBootReceiverEnabled(context: Context): Boolean {
        return try {
            // Any state other than explicitly disabled, including default, counts as enabled. A
            // lookup failure counts as disabled.
            return context.packageManager.getComponentEnabledSetting(
                ComponentName(context, BootReceiver::class.java),
            ) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        } catch (e: Throwable) { false }
    }

    fun writeHeartbeat(context: Context) {
        val file = File(context.filesDir, "heartbeat")
        val content = SystemClock.elapsedRealtime().toString()
        try {
            // One worker thread keeps heartbeat writes in call order. The content is taken at call
            // time, so a delayed write still holds that timestamp. If the executor rejects the
            // task, the write happens on the calling thread.
            ioExecutor.execute {
                try {
                    file.writeText(content)
                } catch (_: Throwable) {
                }
            }
        } catch (_: Throwable) {
            try {
                file.writeText(content)
            } catch (_: Throwable) {
            }
        }
    }

    fun registerScreenReceiver(context: Context) {
        if (screenReceiverRegistered) return
        // The flag is set before registering and cleared if registerReceiver throws, so a later
        // call can try again.
        screenReceiverRegistered = true
        val handler = Handler(Looper.getMainLooper())
        val receiver = DeviceStateReceiver(context, handler)
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_SCREEN_ON)
        filter.addAction(Intent.ACTION_SCREEN_OFF)
        filter.addAction(Intent.ACTION_USER_PRESENT)
        try { context.registerReceiver(receiver, filter) } catch (_: Throwable) { screenReceiverRegistered = false }
    }

    fun setUserAway(context: Context, away: Boolean) {
        try {
            val file = File(context.filesDir, "user_away")
            if (away) file.writeText(SystemClock.elapsedRealtime().toString())
            else file.delete()
        } catch (_: Throwable) {
        }
    }

    fun bringToFront(context: Context) {
        if (!isKeepOnTopEnabled(context)) return

        // Foreground marker set and heartbeat missing or recent: the app is already in front.
        val fgMarker = try {
            // Any read error or content other than "1" means not in front.
            File(context.filesDir, "app_fg").readText().trim()
        } catch (_: Throwable) { "" } == "1"
        if (fgMarker) {
            val now = SystemClock.elapsedRealtime()
            val last = readFileLongOrNull(File(context.filesDir, "heartbeat"))
            // The last <= now test catches a heartbeat written before a reboot, because
            // elapsedRealtime restarts from zero. Such a heartbeat counts as stale. A missing
            // heartbeat counts as fresh.
            val fresh = last == null || (last <= now && (now - last) < SWIPE_AWAY_GRACE_MS)
            if (fresh) return
        }

        if (!isBootReceiverEnabled(context)) { Log.i(TAG, "front: auto start off"); return }
        if (getCrashPauseRemaining(context) > 0) { Log.i(TAG, "front: crash pause"); return }
        if (!hasOverlayPermission(context)) { Log.i(TAG, "front: 'Display over other apps' ijazat nahi — wapas nahi la sakte"); return }

        val left = getFrontPauseRemaining(context)
        if (left > 0) {
            // The extra second makes the alarm fire after the pause has ended, not on its last
            // millisecond.
            scheduleFrontAlarm(context, left + 1000)
            return
        }

        val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        // When the screen is off, this returns without launching or scheduling a retry.
        if (pm != null && !pm.isInteractive) return

        // Only an explicit false stops the launch. Null (unknown) lets it go ahead.
        if (userAway == false) return
        Log.i(TAG, "front: app wapas saamne")
        // The heartbeat is refreshed before the launch, so a check within the next 3 minutes sees
        // the app as in front once app_fg is "1".
        writeHeartbeat(context)
        setUserAway(context, false)
        try {
            context.startActivity(
                Intent(context, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
            )
        } catch (_: Throwable) {
        }
        // Retry with exponential backoff, capped at 15 minutes.
        val tries = readFileLongOrNull(File(context.filesDir, "front_tries"))?.toInt() ?: 0
        // A missing, unreadable or negative counter counts as 0, and the upper clamp keeps the
        // stored value at 11 or below.
        val safe = tries.coerceIn(0, 10)
        try { File(context.filesDir, "front_tries").writeText((safe + 1).toString()) } catch (_: Throwable) {}
        // Backoff doubles from 30 s and is capped at 15 minutes. With safe = 0, 1, 4 the delay is
        // 30 s, 60 s and 8 min; at 5 it would be 960 s, so it is capped at 900 s, and every later
        // try waits 15 minutes.
        val delay = minOf((BRING_BACK_RETRY_BASE_MS shl minOf(safe, 5)), 15 * 60_000L)
        scheduleFrontAlarm(context, delay)
    }

    // The standing conditions of bringToFront: auto start on and the overlay permission.
    fun canBringBack(context: Context): Boolean =
        isBootReceiverEnabled(context) && hasOverlayPermission(context)

    fun hasOverlayPermission(context: Context): Boolean {
        // Before Q, no overlay check is made. From Q on, being device owner also counts as
        // permission.
        if (Build.VERSION.SDK_INT < Q) return true
        if (Settings.canDrawOverlays(context)) return true
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
        return dpm != null && dpm.isDeviceOwnerApp(context.packageName)
    }

    fun cancelFrontAlarm(context: Context) {
        try {
            val alarm = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarm.cancel(frontPendingIntent(context))
        } catch (_: Throwable) {
        }
    }

    fun scheduleWatchdog(context: Context) {
        try {
            val alarm = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // FLAG_UPDATE_CURRENT with a fixed request code means repeated calls replace the
            // watchdog alarm instead of adding more.
            val pi = PendingIntent.getBroadcast(
                context,
                REQ_WATCHDOG,
                Intent(context, WatchdogReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            // The non-wakeup alarm fires every 5 minutes, but only once the device is awake.
            alarm.setRepeating(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + WATCHDOG_INTERVAL_MS,
                WATCHDOG_INTERVAL_MS,
                pi,
            )
        } catch (_: Throwable) {
        }
    }

    fun setAppForeground(activity: MainActivity, resumed: Boolean) {
        try { File(activity.filesDir, "app_fg").writeText(if (resumed) "1" else "0") } catch (_: Throwable) {}
        if (resumed) {
            // Returning to the front cancels the pending retry and resets the backoff counter.
            cancelFrontAlarm(activity)
            try { File(activity.filesDir, "front_tries").delete() } catch (_: Throwable) {}
        } else if (isKeepOnTopEnabled(activity)) {
            // On pause, the first bring-back check runs after 30 s.
            scheduleFrontAlarm(activity, BRING_BACK_RETRY_BASE_MS)
        }
    }

    /**
     * The same request code and action give the same PendingIntent, so cancel matches it and a new
     * schedule replaces the pending one.
     */
    fun frontPendingIntent(context: Context): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            REQ_FRONT,
            Intent(context, WatchdogReceiver::class.java).setAction(ACTION_KEEP_ON_TOP_FRONT),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    fun scheduleFrontAlarm(context: Context, delayMs: Long) {
        try {
            val alarm = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val triggerAt = SystemClock.elapsedRealtime() + delayMs
            if (Build.VERSION.SDK_INT >= M) {
                AlarmCompat.setAlarmAllowWhileIdle(alarm, triggerAt, frontPendingIntent(context))
            } else {
                alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, frontPendingIntent(context))
            }
        } catch (_: Throwable) {
        }
    }

    fun getCrashPauseRemaining(context: Context): Long {
        val last = readFileLongOrNull(File(context.filesDir, "crash_pause")) ?: return 0L
        val left = last - SystemClock.elapsedRealtime()
        // Only a deadline 1 ms to 30 min ahead counts. A past deadline gives 0, and so does one
        // further ahead, such as a value left from before a reboot.
        return if (left in 1..CRASH_GRACE_MS) left else 0L
    }

    private const val FRONT_PAUSE_MAX_MS = CRASH_GRACE_MS

    fun setFrontPause(context: Context, durationMs: Long) {
        try {
            // A negative duration is stored as a past deadline, which reads back as no pause.
            val capped = if (durationMs > FRONT_PAUSE_MAX_MS) FRONT_PAUSE_MAX_MS else durationMs
            File(context.filesDir, "front_pause").writeText((SystemClock.elapsedRealtime() + capped).toString())
        } catch (_: Throwable) {
        }
    }

    fun getFrontPauseRemaining(context: Context): Long {
        val last = readFileLongOrNull(File(context.filesDir, "front_pause")) ?: return 0L
        val left = last - SystemClock.elapsedRealtime()
        // Uses the same range rule as the crash pause, so setFrontPause must cap at
        // FRONT_PAUSE_MAX_MS or the pause is ignored.
        return if (left in 1..FRONT_PAUSE_MAX_MS) left else 0L
    }

    fun heartbeatStaleFile(context: Context): File = File(context.filesDir, "hb_stale_seen")

    fun getHomeLauncher(context: Context): String {
        return try {
            val pm = context.packageManager
            val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
            val resolved = pm.resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY)
            val pkg = resolved?.activityInfo?.packageName
            when {
                pkg == null -> "none"
                pkg == context.packageName -> "us"
                // The "android" package or a Resolver class means the system chooser is showing.
                pkg == "android" || (resolved?.activityInfo?.name ?: "").contains("Resolver") -> "chooser"
                else -> "other:$pkg"
            }
        } catch (_: Throwable) {
            "unknown"
        }
    }

    /**
     * A missing file or a non-numeric value gives null.
     */
    fun readFileLongOrNull(file: File): Long? = try {
        file.readText().trim().toLong()
    } catch (_: Throwable) {
        null
    }
}
