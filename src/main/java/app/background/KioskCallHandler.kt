/*
 * Answers Flutter method-channel calls from Dart with Android kiosk, permission and device-status
 * operations. The constructor's mode picks the call set: 0 serves only HDMI and screen queries,
 * and any other value serves the kiosk commands. Most calls read or change state through
 * DevicePolicyManager, ActivityManager, Settings and the shared KeepOnTopHelper, then reply once
 * on the same Result. Before opening a settings screen or an install, the code calls
 * KeepOnTopHelper.setFrontPause with a duration in milliseconds. Geolocation and APK install hand
 * the Result to a Methods task, which runs on the main looper or on a new thread.
 */
package app.background

import android.Manifest
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.StatFs
import android.provider.Settings
import android.util.Log
import androidx.core.content.ContextCompat
import com.evvevia.evvevia.AdminReceiver
import com.evvevia.evvevia.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File

/**
 * The activity supplies the system services, the prefs, the handler and the hideTask runnable used
 * below; mode is fixed for the handler's lifetime.
 */
class KioskCallHandler(
    private val activity: MainActivity,
    private val mode: Int,
) : MethodChannel.MethodCallHandler {

    /**
     * Every call is routed only by mode, so a kiosk method name sent on a mode-0 channel gets
     * notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (mode) {
            0 -> onHdmiSignalCall(call, result)
            else -> onKioskCall(call, result)
        }
    }

    private fun onKioskCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "startKioskMode" -> {
                // With silentOnly true, a caller that is not device owner gets no lock task and no
                // screen-pinning prompt; a missing argument counts as false.
                val silentOnly = call.argument<Boolean>("silentOnly") ?: false
                try {
                    val dpm = activity.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                    val isOwner = dpm.isDeviceOwnerApp(activity.packageName)

                    // Allow-listing our own package must come before startLockTask, so that a
                    // device owner enters full lock task mode without asking the user.
                    if (isOwner) {
                        val adminComponent = ComponentName(activity, AdminReceiver::class.java)
                        dpm.setLockTaskPackages(adminComponent, arrayOf(activity.packageName))
                    }

                    // Outcomes: owner gives "kiosk (device owner)"; non-owner with silentOnly
                    // false asks for screen pinning; non-owner with silentOnly true gives "skipped
                    // (not device owner)".
                    if (isOwner || !silentOnly) {
                        activity.startLockTask()
                        result.success(if (isOwner) "kiosk (device owner)" else "screen pinning requested")
                    } else {
                        result.success("skipped (not device owner)")
                    }
                } catch (e: Exception) {
                    // A failure in the policy calls or in startLockTask is reported as a
                    // KIOSK_ERROR and not as success.
                    result.error("KIOSK_ERROR", "Failed to start kiosk mode: ${e.message}", null)
                }
            }
            "exitKioskMode" -> {
                activity.stopLockTask()
                result.success(null)
            }
            "isDeviceOwner" -> {
                val dpm = activity.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                result.success(dpm.isDeviceOwnerApp(activity.packageName))
            }
            "hasLocationPermission" -> {
                // Either fine or coarse location is enough.
                val ok = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) true
                else ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED
                // Below Android M permissions are granted at install time, so true is returned
                // without a check.
                result.success(ok)
            }
            "webGeolocation" -> {
                // Without any location permission there is nothing to look up.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED)
                {
                    // The reply is null here and Methods is never started, so Dart must accept
                    // null when no location permission is held.
                    result.success(null)
                    return
                }
                // GeoCallback takes over the Result, so this branch does not answer itself; the
                // same handler is given to the task it posts.
                val geo = GeoCallback(result)
                val handler = Handler(Looper.getMainLooper())
                handler.post(Methods(activity, handler, geo, 1))
            }
            "canDrawOverlays" -> {
                // Below M overlay drawing needs no runtime grant, so true is returned.
                result.success(
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                        Settings.canDrawOverlays(activity)
                )
            }
            "requestOverlayPermission" -> {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                    Settings.canDrawOverlays(activity)
                ) {
                    result.success("granted")
                } else {
                    // 5 × 60,000 = 300,000 ms is passed to setFrontPause before the app leaves for
                    // the settings screen.
                    KeepOnTopHelper.setFrontPause(activity.applicationContext, 5 * 60_000L)
                    // The package-specific screen is tried first and the generic overlay list
                    // second.
                    val candidates = listOf(
                        Intent(
                            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + activity.packageName)
                        ),
                        Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION),
                    )
                    var opened = false
                    // The first intent that starts ends the loop; if every startActivity throws,
                    // the reply is "unavailable".
                    for (intent in candidates) {
                        try {
                            activity.startActivity(intent)
                            opened = true
                            break
                        } catch (_: Exception) {
                        }
                    }
                    result.success(if (opened) "opened" else "unavailable")
                }
            }
            "pauseKeepOnTop" -> {
                // The minutes argument defaults to 5; the Long literal keeps the product from
                // overflowing Int, so 5 gives 300,000 ms.
                val minutes = call.argument<Int>("minutes") ?: 5
                KeepOnTopHelper.setFrontPause(activity.applicationContext, minutes * 60_000L)
                result.success(null)
            }
            "disableAutoStart" -> {
                // The stored flag and the activity's live auto-start setting are changed together,
                // so both match after either call.
                activity.prefs.edit().putBoolean("auto_start", false).apply()
                activity.setAutoStartEnabled(false)
                result.success(null)
            }
            "enableAutoStart" -> {
                activity.prefs.edit().putBoolean("auto_start", true).apply()
                activity.setAutoStartEnabled(true)
                result.success(null)
            }
            "canKillRestart" -> {
                // Only when no lock task / screen pinning is active and the activity has focus.
                val am = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                // lockTaskModeState exists only from M on, so older devices always count as not
                // pinned.
                val pinned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    am.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE
                // Example: no pinning and a focused window give true; a pinned task or a lost
                // focus gives false.
                result.success(!pinned && activity.hasWindowFocus())
            }
            "kioskRelease" -> {
                // Removes every kiosk mechanism and finally gives up device ownership.
                var isOwner = false
                // A failure to read ownership leaves isOwner false, and the reply becomes "not
                // owner" with no changes made.
                try {
                    val dpm = activity.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                    isOwner = dpm.isDeviceOwnerApp(activity.packageName)
                } catch (_: Throwable) {}
                val status = if (!isOwner) {
                    "not owner"
                } else {
                    val dpm = activity.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                    val admin = ComponentName(activity, AdminReceiver::class.java)
                    // Each step has its own try, so one failing step does not stop the steps after
                    // it.
                    try { activity.stopLockTask() } catch (_: Throwable) {}
                    try { dpm.clearPackagePersistentPreferredActivities(admin, activity.packageName) } catch (_: Throwable) {}
                    try { dpm.setLockTaskPackages(admin, arrayOf()) } catch (_: Throwable) {}
                    try {
                        // Ownership is cleared last, because owner-only DevicePolicyManager calls
                        // throw SecurityException once the app is no longer device owner.
                        dpm.clearDeviceOwnerApp(activity.packageName)
                        Log.i("JSKiosk", "device owner khatam (release)")
                        "released"
                    } catch (t: Throwable) {
                        "error: " + t.message
                    }
                }
                result.success(status)
            }
            "selfUpdateAllowed" -> {
                // Always answers true, whatever the device state.
                result.success(true)
            }
            "canInstallPackages" -> {
                // Below O unknown-source installs use the global setting, so no per-app grant is
                // checked.
                val ok = Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                    activity.packageManager.canRequestPackageInstalls()
                result.success(ok)
            }
            "requestInstallPermission" -> {
                // Opens the "install unknown apps" setting, falling back to generic screens.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                    activity.packageManager.canRequestPackageInstalls()) {
                    result.success("granted")
                } else {
                    KeepOnTopHelper.setFrontPause(activity.applicationContext, 5 * 60_000L)
                    // Tried in order: the per-app unknown-sources screen, the generic list, then
                    // security settings; the first that starts ends the loop.
                    val candidates = listOf(
                        Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + activity.packageName)
                        ),
                        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES),
                        Intent(Settings.ACTION_SECURITY_SETTINGS),
                    )
                    var opened = false
                    for (intent in candidates) {
                        try {
                            activity.startActivity(intent)
                            opened = true
                            break
                        } catch (_: Exception) {
                        }
                    }
                    result.success(if (opened) "opened" else "unavailable")
                }
            }
            "keepOnTopStatus" -> {
                val dpm = activity.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                // Reports the home-launcher value from KeepOnTopHelper, the overlay grant, device
                // ownership and whether the helper can bring the app back.
                result.success(mapOf(
                    "home" to KeepOnTopHelper.getHomeLauncher(activity),
                    "overlay" to (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                        Settings.canDrawOverlays(activity)),
                    "owner" to dpm.isDeviceOwnerApp(activity.packageName),
                    "canBringBack" to KeepOnTopHelper.canBringBack(activity)
                ))
            }
            "askDefaultHome" -> {
                // Not yet the default home: show the home chooser, otherwise the
                // home settings screen (skipped on TV devices).
                val home = KeepOnTopHelper.getHomeLauncher(activity)
                // Trace: "us" returns at once; "chooser" tries the home intent and gives
                // "chooser"; otherwise a TV returns the home value, and other devices try home
                // settings and give "settings", or the home value if that fails.
                val answer = if (home == "us") {
                    "us"
                } else {
                    // 3 × 60,000 = 180,000 ms; this call passes the activity itself, while the
                    // others pass applicationContext.
                    KeepOnTopHelper.setFrontPause(activity, 3 * 60_000L)
                    var chooserOpened = false
                    if (home == "chooser") {
                        try {
                            activity.startActivity(
                                Intent(Intent.ACTION_MAIN)
                                    .addCategory(Intent.CATEGORY_HOME)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            )
                            chooserOpened = true
                        } catch (_: Throwable) {}
                    }
                    if (chooserOpened) {
                        "chooser"
                    } else {
                        // A failed feature query counts as not a TV, so the home settings screen
                        // is still tried.
                        val isTv = try {
                            activity.packageManager.hasSystemFeature("android.software.leanback") ||
                                activity.packageManager.hasSystemFeature("android.software.leanback_only")
                        } catch (_: Throwable) { false }
                        if (isTv) {
                            home
                        } else {
                            try {
                                activity.startActivity(
                                    Intent("android.settings.HOME_SETTINGS")
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                )
                                "settings"
                            } catch (_: Throwable) {
                                home
                            }
                        }
                    }
                }
                result.success(answer)
            }
            "kioskStatus" -> {
                // Both flags start false, so a failed query reports false and not an error.
                var isOwner = false
                try {
                    val dpm = activity.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                    isOwner = dpm.isDeviceOwnerApp(activity.packageName)
                } catch (_: Throwable) {}
                var locked = false
                try {
                    val am = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                    locked = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        am.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE
                } catch (_: Throwable) {}
                result.success(mapOf("owner" to isOwner, "locked" to locked))
            }
            "installerSource" -> {
                // API R and later use getInstallSourceInfo; older versions use the deprecated
                // getInstallerPackageName.
                val src: String? = try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                        activity.packageManager.getInstallSourceInfo(activity.packageName).installingPackageName
                    else
                        @Suppress("DEPRECATION") activity.packageManager.getInstallerPackageName(activity.packageName)
                } catch (_: Throwable) { null }
                // An unknown installer or a failed lookup is sent as "" and not as null.
                result.success(src ?: "")
            }
            "storageInfo" -> {
                // Sizes in MiB.
                try {
                    // Measures the filesystem that holds the app's private files directory.
                    val st = StatFs(activity.filesDir.path)
                    // Integer division truncates: 1,572,864 available bytes report as 1 MiB.
                    result.success(mapOf(
                        "free" to st.availableBytes / (1024 * 1024),
                        "total" to st.totalBytes / (1024 * 1024)
                    ))
                } catch (e: Exception) {
                    // A StatFs failure replies null, so Dart must accept null for both sizes.
                    result.success(null)
                }
            }
            "memInfo" -> {
                try {
                    val am = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                    val mi = ActivityManager.MemoryInfo()
                    am.getMemoryInfo(mi)
                    // totalMem is in bytes, so 2,147,483,648 reports as 2048 MiB.
                    result.success(mapOf(
                        "total" to mi.totalMem / (1024 * 1024),
                        "low" to am.isLowRamDevice
                    ))
                } catch (e: Throwable) {
                    result.success(null)
                }
            }
            "installApk" -> {
                // A missing path becomes "" and is still passed to the install task.
                val path = call.argument<String>("path") ?: ""
                try {
                    val dpm = activity.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                    val am = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                    // Screen pinning (not device-owner lock task) is left before installing.
                    if (!dpm.isDeviceOwnerApp(activity.packageName) &&
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        am.lockTaskModeState == ActivityManager.LOCK_TASK_MODE_PINNED)
                    {
                        // Only screen pinning is left, because a device owner's lock-task
                        // allow-list already covers its own package.
                        try { activity.stopLockTask() } catch (_: Throwable) {}
                    }
                } catch (_: Throwable) {}
                // 30 × 60,000 = 1,800,000 ms of pause while the install runs.
                KeepOnTopHelper.setFrontPause(activity.applicationContext, 30 * 60_000L)
                // The Result goes to the worker thread; this branch does not answer the call.
                Thread(Methods(activity, path, result, 0)).start()
            }
            "lastInstallResult" -> {
                // Reads and removes the stored result of the last install attempt.
                val f = File(activity.filesDir, "upd_result")
                // A missing or unreadable file gives "", the same reply as when no result was
                // stored.
                val txt = try { if (f.exists()) f.readText().trim() else "" } catch (_: Throwable) { "" }
                // Deleting after reading means each stored result is reported only once.
                try { f.delete() } catch (_: Throwable) {}
                result.success(txt)
            }
            "setKeepOnTop" -> {
                val on = call.argument<Boolean>("on") ?: false
                KeepOnTopHelper.setKeepOnTop(activity.applicationContext, on)
                // Turning keep-on-top off also drops any hideTask still queued on the activity's
                // handler.
                if (!on) activity.handler.removeCallbacks(activity.hideTask)
                result.success(null)
            }
            "heartbeat" -> {
                // Each heartbeat call writes a fresh heartbeat through KeepOnTopHelper and replies
                // null.
                KeepOnTopHelper.writeHeartbeat(activity)
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * The only call set for mode 0; any other method name gets notImplemented.
     */
    private fun onHdmiSignalCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "isHdmiOn"   -> result.success(KeepOnTopHelper.hdmiConnected != false)
            "isScreenOn" -> {
                // isInteractive reports whether the device is awake and ready for input, which is
                // not the same as a lit display.
                val pm = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
                result.success(pm.isInteractive)
            }
            else         -> result.notImplemented()
        }
    }

}
