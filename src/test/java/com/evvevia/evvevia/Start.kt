/*
 * Finds the launcher activity through the package manager's launch intent, builds it with
 * Robolectric and casts it to MainActivity. Each call's words are then parsed into a channel, a
 * method and typed arguments. The size of toDart is taken before each call, so only the messages
 * that call caused are printed after its answer.
 */
package com.evvevia.evvevia

import android.app.Activity
import io.flutter.embedding.android.FlutterActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The start: launches the app as Android's launcher does, then plays the Dart side. Each call of
 * -Dcalls ("channel method key=value ...", calls split by ';') is sent, and its answer and what the
 * app sent to Dart are printed.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        newProcess()
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activityClass = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get() as MainActivity
        val toDart = activity.flutterEngine!!.dartExecutor.binaryMessenger.toDart
        for (line in System.getProperty("calls", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            val words = line.split(Regex("\\s+"))
            // A channel word with no dot gets the prefix, so kiosk becomes com.evvevia.kiosk.
            val channel = if ('.' in words[0]) words[0] else "com.evvevia." + words[0]
            val arguments = words.drop(2).associate { word ->
                val (key, value) = word.split('=', limit = 2) + ""
                // A value is tried as an Int first, then as a Boolean for exactly true or false,
                // and otherwise stays a String: n=3 gives 3 and on=true gives true.
                key to (value.toIntOrNull() ?: value.toBooleanStrictOrNull() ?: value)
            }
            val sent = toDart.size
            // A line with only a channel word sends an empty method name.
            println("$line -> ${activity.dart(channel, words.getOrElse(1) { "" }, arguments)}")
            toDart.drop(sent).forEach { (name, call) -> println("  to Dart on $name: ${call.method}(${call.arguments})") }
        }
    }
}
