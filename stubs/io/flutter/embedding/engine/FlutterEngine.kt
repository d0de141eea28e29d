// Stand-in for Flutter's FlutterEngine and its DartExecutor: holds the messenger that the app's
// method channels and the host's Dart side share.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

/**
 * Built with no arguments, unlike Flutter's FlutterEngine, whose constructor needs a Context.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }
}
