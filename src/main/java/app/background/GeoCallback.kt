/*
 * Wraps one MethodChannel.Result so that only the first location delivered answers it.
 */
package app.background

import android.location.Location
import io.flutter.plugin.common.MethodChannel

// Answers webGeolocation's Result once: latitude, longitude and accuracy, or null without a location.
class GeoCallback(private val result: MethodChannel.Result) {
    private var answered = false

    fun onLocation(location: Location?) {
        // Later calls return here, so the Result never gets a second answer.
        if (answered) return
        answered = true
        result.success(location?.let {
            // Location.accuracy is a Float; it is widened to Double for the map.
            mapOf("latitude" to it.latitude, "longitude" to it.longitude, "accuracy" to it.accuracy.toDouble())
        })
    }
}
