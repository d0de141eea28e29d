/*
 * Starts MainActivity in a new task when the boot-completed broadcast arrives; any other action
 * returns at once.
 */
package com.evvevia.evvevia

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

// Enabled only while "auto_start" is on; starts the app after boot.
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        try {
            // A receiver's context is not an activity, so FLAG_ACTIVITY_NEW_TASK is needed; a
            // failed start is swallowed.
            context.startActivity(Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Throwable) {
        }
    }
}
