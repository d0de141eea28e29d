/*
 * Forwards a boolean change to Dart: onHdmiChanged posts one channel call to the UI thread, and
 * kind picks the Dart method name.
 */
package app.background

import com.evvevia.evvevia.MainActivity
import io.flutter.plugin.common.MethodChannel

/**
 * Tells Dart of a change through the channel: kind 1 of each HDMI change, kind 0 of each screen
 * on/off change.
 */
class AudioListener(
    private val activity: MainActivity,
    private val channel: MethodChannel,
    private val kind: Int,
) : HdmiListener {

    override fun onHdmiChanged(connected: Boolean) {
        // Flutter takes channel messages on the main thread only.
        activity.runOnUiThread {
            // Every kind except 1 maps to onScreenChanged, so kind 0 and any other value both
            // report the screen.
            channel.invokeMethod(if (kind == 1) "onHdmiChanged" else "onScreenChanged", connected)
        }
    }
}
