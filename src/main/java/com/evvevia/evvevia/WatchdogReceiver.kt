package com.evvevia.evvevia

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.os.SystemClock
import java.io.File
import app.background.KeepOnTopHelper

class WatchdogReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val ctx = context.applicationContext
        // The FRONT action only brings the app forward and skips every check below.
        if (intent.action == "com.evvevia.evvevia.FRONT") {
            KeepOnTopHelper.bringToFront(ctx)
            return
        }

        if (!KeepOnTopHelper.isBootReceiverEnabled(ctx)) return
        // permission k bina hum wapis
        if (!KeepOnTopHelper.hasOverlayPermission(ctx)) return

        val pm = ctx.getSystemService(Context.POWER_SERVICE) as? PowerManager
        // While the screen is off, a fresh heartbeat and a cleared stale mark mean no restart can
        // build up. A null PowerManager is treated as screen on.
        if (pm != null && !pm.isInteractive) {
            // Screen band ho to sirf zinda hone ka nishan likho
            KeepOnTopHelper.writeHeartbeat(ctx)
            try { KeepOnTopHelper.heartbeatStaleFile(ctx).delete() } catch (_: Throwable) {}
            return
        }

        val now = SystemClock.elapsedRealtime()

        // User 30 minute ke andar khud gaya tha to kuch mat karo
        val keepTop = KeepOnTopHelper.isKeepOnTopEnabled(ctx)
        if (!keepTop) {
            val away = KeepOnTopHelper.readFileLongOrNull(File(ctx.filesDir, "user_away"))
            // A stored time later than now is ignored, so only a plausible away time inside
            // 1800000 ms (30 min) blocks the checks.
            if (away != null && away <= now && now - away < 1800000L) return
        }

        val beat = KeepOnTopHelper.readFileLongOrNull(File(ctx.filesDir, "heartbeat"))
        if (beat == null) return

        if (beat <= now && now - beat < 180000L) {
            // Heartbeat taaza hai: stale file delete kro
            try { KeepOnTopHelper.heartbeatStaleFile(ctx).delete() } catch (_: Throwable) {}

            if (keepTop) KeepOnTopHelper.bringToFront(ctx)
            return
        }

        // Koi pause chal raha ho to ruk jao
        if (keepTop && KeepOnTopHelper.getFrontPauseRemaining(ctx) > 0L) return
        if (KeepOnTopHelper.getCrashPauseRemaining(ctx) > 0L) return

        val stale = KeepOnTopHelper.readFileLongOrNull(KeepOnTopHelper.heartbeatStaleFile(ctx))
        // A restart needs two stale sightings. The first only records the time, and a mark in the
        // future or older than 900000 ms (15 min) starts the count over.
        if (stale == null || stale > now || now - stale > 900000L) {
            // Pehli baar ya bohat purani cheez: sirf waqt likho
            try {
                KeepOnTopHelper.heartbeatStaleFile(ctx).writeText(now.toString())
            } catch (_: Throwable) {}
            return
        }

        // Restart se pehle kam az kam 60 sec ruko
        if (now - stale < 60000L) return
        // Cleared before restarting so the next stale sighting begins a new 60000 ms wait.
        try { KeepOnTopHelper.heartbeatStaleFile(ctx).delete() } catch (_: Throwable) {}

        // Pehle purane process kill, phir restart
        try {
            val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            var killed = false
            // Only other processes of this package are killed, and the receiver's own pid is kept.
            am.runningAppProcesses?.forEach { p ->
                if (p.processName == ctx.packageName && p.pid != android.os.Process.myPid()) {
                    android.os.Process.killProcess(p.pid)
                    killed = true
                }
            }
            // Process ko marne ka waqt do
            if (killed) SystemClock.sleep(1500)
        } catch (_: Throwable) { }

        // Written before the start so the next alarms see the app as alive while it launches.
        KeepOnTopHelper.writeHeartbeat(ctx)
        val i = Intent(ctx, MainActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        )
        try { ctx.startActivity(i) } catch (_: Throwable) { }
    }

}
