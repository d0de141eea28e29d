/*
 * A Runnable whose run dispatches on kind; the activity is used only for its application context.
 */
package kiosk

import app.background.KeepOnTopHelper
import com.evvevia.evvevia.MainActivity

// Work that MainActivity posts for later; kind 0 is hideTask, which brings the app back.
class DelayedTask(private val activity: MainActivity, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            // Kinds other than 0 do nothing.
            0 -> KeepOnTopHelper.bringToFront(activity.applicationContext)
        }
    }
}
