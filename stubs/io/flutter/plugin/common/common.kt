// Stand-in for Flutter's method channels (io.flutter.plugin.common). Calls pass as objects, with no
// codec. The BinaryMessenger also holds the Dart side: dartCall sends a call from Dart to a channel,
// and toDart lists what the app sent to Dart.
package io.flutter.plugin.common

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    /**
     * Arguments that are not a Map give null here, where Flutter's argument throws
     * ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

/**
 * A class here, while Flutter's BinaryMessenger is an interface.
 */
class BinaryMessenger {
    val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
    val toDart = ArrayList<Pair<String, MethodCall>>()

    /** Sends [method] from Dart to the channel [channel]; [result] takes the answer. */
    fun dartCall(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        val handler = handlers[channel]
        if (handler == null) result.notImplemented() else handler.onMethodCall(MethodCall(method, arguments), result)
    }
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.handlers.remove(name) else messenger.handlers[name] = handler
    }

    fun invokeMethod(method: String, arguments: Any?) {
        messenger.toDart.add(name to MethodCall(method, arguments))
    }
}
