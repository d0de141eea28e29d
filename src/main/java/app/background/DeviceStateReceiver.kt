/*
 * Both checks run in turn, so ACTION_SCREEN_ON both reports to the listener and posts a
 * bring-back; any other action does nothing.
 */
package app.background

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler

// Screen on/off goes to the screen listener; screen on or user present tries to bring the app back.
class DeviceStateReceiver(
    private val context: Context,
    private val handler: Handler,
) : BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent) {
        val action = intent.action
        if (action == Intent.ACTION_SCREEN_ON || action == Intent.ACTION_SCREEN_OFF) {
            // A null listener is skipped and a listener's exception is swallowed, so the
            // bring-back below still runs.
            try { KeepOnTopHelper.screenListener?.onHdmiChanged(action == Intent.ACTION_SCREEN_ON) } catch (_: Throwable) {}
        }
        if (action == Intent.ACTION_SCREEN_ON || action == Intent.ACTION_USER_PRESENT) {
            // Uses the context given at construction, not the broadcast's ctx, and runs after
            // onReceive returns.
            handler.post { KeepOnTopHelper.bringToFront(context) }
        }
    }
}
