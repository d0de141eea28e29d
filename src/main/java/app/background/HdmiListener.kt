/*
 * A one-method callback; AudioListener implements it for both HDMI and screen changes.
 */
package app.background

// Told of a change: HDMI connected or not, or, for the screen listener, the screen on or off.
interface HdmiListener {
    fun onHdmiChanged(connected: Boolean)
}
