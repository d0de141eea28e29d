/*
 * Test support that drives MainActivity the way Dart would. Answer records one reply, and
 * newProcess clears static state left by earlier tests. launch starts the activity and waits for
 * its heartbeat, and dart sends a call and pumps the main looper until a reply comes. The helpers
 * poll with short sleeps because some work finishes on other threads.
 */
package com.evvevia.evvevia

import android.os.Looper
import app.background.CrashRestartHandler
import app.background.KeepOnTopHelper
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File

/**
 * The channel names the tests send on; calls are answered only if these equal the names
 * MainActivity listens on.
 */
const val SCREEN = "com.evvevia.screen"
const val KIOSK = "com.evvevia.auto_start"

/** The Dart side's view of one call's answer. */
class Answer : MethodChannel.Result {
    /**
     * Set by all three reply kinds, so dart() stops waiting whichever one comes.
     */
    var done = false
    var value: Any? = null
    var error: String? = null
    var notImplemented = false

    override fun success(result: Any?) { done = true; value = result }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { done = true; error = "$errorCode: $errorMessage" }
    override fun notImplemented() { done = true; notImplemented = true }

    /**
     * Used in assertion messages: an error wins over notImplemented, and a plain value prints as
     * it is, null as "null".
     */
    override fun toString() = when {
        error != null -> "error $error"
        notImplemented -> "not implemented"
        else -> value.toString()
    }
}

/** Robolectric keeps one class loader, so the process-wide state of a former test is cleared. */
fun newProcess() {
    KeepOnTopHelper.hdmiReceiverRegistered = false
    KeepOnTopHelper.screenReceiverRegistered = false
    KeepOnTopHelper.screenListener = null
    KeepOnTopHelper.hdmiListener = null
    KeepOnTopHelper.hdmiConnected = null
    CrashRestartHandler.installed = false
    // Clearing the default handler together with installed lets the next launch install a new
    // CrashRestartHandler.
    Thread.setDefaultUncaughtExceptionHandler(null)
}

/** Starts MainActivity in a new process and waits for the heartbeat that its start writes. */
fun launch(): ActivityController<MainActivity> {
    newProcess()
    // setup() runs create, start and resume in turn.
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    awaitFile(File(controller.get().filesDir, "heartbeat"))
    return controller
}

/** The heartbeat is written on a worker thread: waits up to 5 s for [file] to exist. */
fun awaitFile(file: File) {
    val end = System.currentTimeMillis() + 5000
    // Returns after 5 s even if the file never appears; the caller's later read then fails.
    while (!file.exists() && System.currentTimeMillis() < end) Thread.sleep(20)
}

/** Sends a call from Dart and runs the main looper until it is answered (10 s at most). */
fun MainActivity.dart(channel: String, method: String, arguments: Any? = null): Answer {
    val answer = Answer()
    flutterEngine!!.dartExecutor.binaryMessenger.dartCall(channel, method, arguments, answer)
    val end = System.currentTimeMillis() + 10_000
    // The looper is idled at least once. The loop then stops on an answer or after 10 s, and
    // sleep() pauses 20 ms between rounds.
    do shadowOf(Looper.getMainLooper()).idle() while (!answer.done && System.currentTimeMillis() < end && sleep())
    // On timeout the answer comes back with done still false and value null.
    return answer
}

/**
 * Returns true so that it can sit inside the loop condition.
 */
private fun sleep(): Boolean { Thread.sleep(20); return true }
