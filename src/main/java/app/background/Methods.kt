/*
 * Runs one of two jobs as a Runnable, picked by kind, with its inputs passed untyped in a and b
 * and cast in run. The location job asks every enabled provider for its last known fix and keeps
 * the newest. The install job first registers a receiver for the install status. It then streams
 * the APK file into a new PackageInstaller session and commits it with a broadcast PendingIntent
 * aimed back at that receiver. The immediate outcome goes to the upd_result file and to the Result
 * on the main thread. The final status arrives later and overwrites the file.
 */
package app.background

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.evvevia.evvevia.MainActivity
import io.flutter.plugin.common.MethodChannel
import java.io.File

/**
 * Work that KioskCallHandler hands on. Kind 1 (main looper; a = the Handler, b = the GeoCallback)
 * hands the newest known location to the GeoCallback. Kind 0 (own thread; a = the APK path,
 * b = the Result) installs the APK through a PackageInstaller session.
 */
class Methods(
    private val activity: MainActivity,
    private val a: Any?,
    private val b: Any?,
    private val kind: Int,
) : Runnable {

    override fun run() {
        when (kind) {
            // A mismatched a or b fails the cast with ClassCastException; kinds other than 0 and 1
            // do nothing.
            1 -> (b as GeoCallback).onLocation(newestLocation())
            0 -> install(a as String, b as MethodChannel.Result)
        }
    }

    private fun newestLocation(): Location? {
        var best: Location? = null
        try {
            val lm = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // getProviders(true) lists only enabled providers; one without a fix is skipped by the
            // continue below.
            for (provider in lm.getProviders(true)) {
                val loc = lm.getLastKnownLocation(provider) ?: continue
                // The newest fix wins by Location.time: a fix at 1500 replaces one at 1000. On a
                // tie the first provider's fix stays.
                if (best == null || loc.time > best.time) best = loc
            }
        } catch (_: Throwable) {
        }
        return best
    }

    private fun install(path: String, result: MethodChannel.Result) {
        val ctx = activity.applicationContext
        // The installer's status arrives later through this receiver; a confirmation screen is
        // opened when the system asks the user (not device owner).
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // A broadcast without a status is ignored and the receiver stays registered.
                if (!intent.hasExtra(PackageInstaller.EXTRA_STATUS)) return
                val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                // The system wants the user to confirm. The confirmation screen is started as a
                // new task because a receiver's context is not an activity. The receiver stays
                // registered, so the final status can still arrive.
                if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    @Suppress("DEPRECATION")
                    val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                    try { context.startActivity(confirm?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Throwable) {}
                    return
                }
                // The final status becomes, for example, "status 1: message", or just "status 1"
                // when there is no message; listOfNotNull drops the null.
                writeResult(context, listOfNotNull("status $status", intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)).joinToString(": "))
                // Unregisters only after a final status, so one receiver serves a single install.
                try { context.unregisterReceiver(this) } catch (_: Throwable) {}
            }
        }
        val outcome = try {
            val filter = IntentFilter(ACTION_INSTALL_STATUS)
            // The receiver is registered before the commit, so no status can be sent before it
            // exists. RECEIVER_NOT_EXPORTED is passed from API 33, where this overload exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ctx.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            else ctx.registerReceiver(receiver, filter)
            val installer = ctx.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            // The session id also serves as the PendingIntent request code below, so each session
            // gets its own PendingIntent.
            val id = installer.createSession(params)
            installer.openSession(id).use { session ->
                File(path).inputStream().use { input ->
                    session.openWrite("base.apk", 0, -1).use { out ->
                        input.copyTo(out)
                        // fsync flushes the written bytes to storage before the stream closes and
                        // the session is committed.
                        session.fsync(out)
                    }
                }
                val status = PendingIntent.getBroadcast(
                    ctx,
                    id,
                    Intent(ACTION_INSTALL_STATUS).setPackage(ctx.packageName),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
                )
                session.commit(status.intentSender)
            }
            "committed"
        } catch (e: Throwable) {
            // No status will come after a failure here, so the receiver is removed at once.
            try { ctx.unregisterReceiver(receiver) } catch (_: Throwable) {}
            "error: ${e.message}"
        }
        // Written first; the receiver later overwrites the file with the final status.
        writeResult(ctx, outcome)
        // Flutter takes answers on the main thread only.
        Handler(Looper.getMainLooper()).post { result.success(outcome) }
    }

    private fun writeResult(context: Context, text: String) {
        // A failure to write the file is ignored, so it never disturbs the install or the answer.
        try { File(context.filesDir, "upd_result").writeText(text) } catch (_: Throwable) {}
    }

    companion object {
        private const val ACTION_INSTALL_STATUS = "com.evvevia.evvevia.INSTALL_STATUS"
    }
}
