/*
 * Debounces HDMI audio plug broadcasts on a Handler. Each broadcast cancels the report still
 * pending in holder.a and posts a new one 500 ms later. That report passes on only a state that
 * differs from the one stored in the prefs.
 */
package app.background

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler

/**
 * Reports HDMI audio plug changes through KeepOnTopHelper.onHdmiChanged. The prefs keep the last
 * reported state, so a repeat is not reported again; the holder keeps the pending report, so quick
 * repeats settle on the last one.
 */
class AudioPlugReceiver(
    private val holder: v2.p_2,
    private val prefs: SharedPreferences,
    private val handler: Handler,
) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A missing extra reads as 0, so it counts as disconnected; only state 1 counts as
        // connected.
        val connected = intent.getIntExtra("android.media.extra.AUDIO_PLUG_STATE", 0) == 1
        holder.a?.let { handler.removeCallbacks(it) }
        val report = Runnable {
            holder.a = null
            // The contains check matters for the first report. Without it, the default false would
            // make a first disconnect look like a repeat, and it would be dropped.
            if (prefs.contains(KEY) && prefs.getBoolean(KEY, false) == connected) return@Runnable
            prefs.edit().putBoolean(KEY, connected).apply()
            KeepOnTopHelper.onHdmiChanged(connected)
        }
        holder.a = report
        handler.postDelayed(report, SETTLE_MS)
    }

    companion object {
        private const val KEY = "connected"
        private const val SETTLE_MS = 500L
    }
}
