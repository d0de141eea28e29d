// Stand-in for the plugin registration that the Flutter tool generates from the Dart project's
// plugin list, which is not here: nothing registers.
package io.flutter.plugins

import io.flutter.embedding.engine.FlutterEngine

object GeneratedPluginRegistrant {
    @JvmStatic fun registerWith(flutterEngine: FlutterEngine) {}
}
