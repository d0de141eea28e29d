// Stand-in for Flutter's embedding (FlutterActivity), which no registry here serves: an Activity
// that creates the FlutterEngine on create and hands it to configureFlutterEngine, as Flutter does
// when it attaches. No Dart code runs; the host plays the Dart side through the engine's messenger.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {

    var flutterEngine: FlutterEngine? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine()
        flutterEngine = engine
        configureFlutterEngine(engine)
    }

    /**
     * The empty body here registers nothing; Flutter's own configureFlutterEngine registers the
     * generated plugins unless the engine came from the host.
     */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
