package com.evvevia.evvevia

import android.Manifest
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.background.AudioListener
import app.background.AudioPlugReceiver
import app.background.CrashRestartHandler
import kiosk.DelayedTask
import app.background.KeepOnTopHelper
import app.background.KioskCallHandler
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

// MainActivity ye app hai jo Flutter ka UI dikhati hai
class MainActivity : FlutterActivity() {

    companion object {
        const val DEFAULT_MODE = 0
    }

    // App ki settings yaad rakhne wali cheez
    lateinit var prefs: SharedPreferences

    // Do khabr wale raaste
    var screenListener: AudioListener? = null

    var hdmiListener: AudioListener? = null

    // Is naam se auto start ki khabrein aati hain
    val autoStartChannelName = "com.evvevia.auto_start"

    val handler = Handler(Looper.getMainLooper())

    // App screen se hatne ke 30 sec baad chalne wala kaam
    val hideTask = DelayedTask(this, 0)

    /**
     * Marks the user away before finishing, so a finish is handled like leaving with Home.
     */
    override fun finish() {
        KeepOnTopHelper.setUserAway(this, true)
        super.finish()
    }

    // Flutter engine taiyyar hone ke baad channels yahan bante hain
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {

        if (!n.f) GeneratedPluginRegistrant.registerWith(flutterEngine)

        // Crash handler sirf ek dafa lagta hai
        synchronized(CrashRestartHandler::class.java) {
            val prev = Thread.getDefaultUncaughtExceptionHandler()
            // Checks both the flag and the current handler, so a second engine attach or a
            // recreated activity never wraps a CrashRestartHandler inside another one.
            if (!CrashRestartHandler.installed && prev !is CrashRestartHandler) {
                Thread.setDefaultUncaughtExceptionHandler(CrashRestartHandler(this))
                CrashRestartHandler.installed = true
            }
        }

        val messenger = flutterEngine.dartExecutor.binaryMessenger

        // Mukhya channel
        val screenChannel = MethodChannel(messenger, "com.evvevia.screen")
        screenChannel.setMethodCallHandler(KioskCallHandler(this, 0))

        screenListener = AudioListener(this, screenChannel, 0)

        KeepOnTopHelper.screenListener = screenListener
        KeepOnTopHelper.registerScreenReceiver(applicationContext)

        hdmiListener = AudioListener(this, screenChannel, 1)
        KeepOnTopHelper.hdmiListener = hdmiListener

        // HDMI audio plug ki khabar sunne wala receiver sirf ek dafa register hota hai
        val ctx = applicationContext
        // hdmiReceiverRegistered is shared across the process, so the HDMI receiver is registered at most
        // once even when the engine attaches again.
        if (!KeepOnTopHelper.hdmiReceiverRegistered) {
            KeepOnTopHelper.hdmiReceiverRegistered = true
            val hdmiPrefs = ctx.getSharedPreferences("js_hdmi", Context.MODE_PRIVATE)
            val hdmiReceiver = AudioPlugReceiver(v2.p_2(), hdmiPrefs, Handler(Looper.getMainLooper()))
            try {
                ctx.registerReceiver(hdmiReceiver, IntentFilter("android.media.action.HDMI_AUDIO_PLUG"))
            } catch (e: Throwable) {
                // Cleared on failure so a later engine attach can try to register again.
                KeepOnTopHelper.hdmiReceiverRegistered = false
                Log.w("JSKeepOnTop", "hdmi watch: ${e.message}")
            }
        }

        // Auto start wala channel
        val autoStartChannel = MethodChannel(messenger, autoStartChannelName)
        autoStartChannel.setMethodCallHandler(KioskCallHandler(this, 1))
    }

    // Reboot ke baad app on karne wale BootReceiver ko on ya off karta hai
    fun setAutoStartEnabled(enabled: Boolean) {
        val bootReceiver = ComponentName(this, BootReceiver::class.java)
        // DONT_KILL_APP keeps the running process alive while the component state changes.
        packageManager.setComponentEnabledSetting(
            bootReceiver,
            if (enabled) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // Sab se pehle settings kholi
        prefs = getSharedPreferences("nativeplayer_prefs", Context.MODE_PRIVATE)

        val shouldAutoStart = prefs.getBoolean("auto_start", false)
        // Runs on every launch so the BootReceiver state always matches the saved "auto_start"
        // flag, which defaults to off.
        setAutoStartEnabled(shouldAutoStart)

        // A fresh heartbeat at launch keeps the watchdog from treating the just-started app as
        // stuck, since it counts a beat under 180000 ms old as alive.
        KeepOnTopHelper.writeHeartbeat(this)

        KeepOnTopHelper.scheduleWatchdog(this)

        // Android se poocha ke app device owner hai ya nahi
        var isOwner = false
        try {
            val dpm = getSystemService(Context.DEVICE_POLICY_SERVICE)
                    as DevicePolicyManager
            // Any failure leaves isOwner false, which skips the grants and the lock task setup.
            isOwner = dpm.isDeviceOwnerApp(packageName)
        } catch (_: Throwable) { }

        if (isOwner) {
            val dpm = getSystemService(Context.DEVICE_POLICY_SERVICE)
                    as DevicePolicyManager
            val admin = ComponentName(this, AdminReceiver::class.java)

            val grants = mutableListOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )

            // Android 13 aur upar notifications ki permission bhi
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                grants.add(Manifest.permission.POST_NOTIFICATIONS)
            }

            for (perm in grants) {
                // Each permission is granted on its own, so one failure does not stop the rest.
                try {
                    dpm.setPermissionGrantState(
                        admin, packageName, perm, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED
                    )
                } catch (e: Throwable) {
                    Log.w("JSKiosk", "grant $perm: ${e.message}")
                }
            }

            // Only this package is allowed to enter lock task mode.
            try { dpm.setLockTaskPackages(admin, arrayOf(packageName)) }
            catch (e: Throwable) { Log.w("JSKiosk", "lock task packages: ${e.message}") }

            Log.i("JSKiosk", "device owner: ijazatein + lock task tayyar")
        }

        KeepOnTopHelper.registerScreenReceiver(applicationContext)
    }

    // Jab app completely band ho jaye
    override fun onDestroy() {
        // Aakhri task bhi rok do
        handler.removeCallbacks(hideTask)

        // Apne listeners hata do, agar abhi bhi wohi lage hon
        if (KeepOnTopHelper.screenListener === screenListener) KeepOnTopHelper.screenListener = null
        screenListener = null

        // A newer activity may already own these shared listeners, and the identity checks keep an
        // older instance's destroy from removing them.
        if (KeepOnTopHelper.hdmiListener === hdmiListener) KeepOnTopHelper.hdmiListener = null
        hdmiListener = null

        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()

        // Banda ab wapis aa gaya hai
        KeepOnTopHelper.setUserAway(this, false)
    }

    override fun onStart() {

        super.onStart()
        // App ab dikh rahi hai, aakhri task bhool jao
        handler.removeCallbacks(hideTask)

        KeepOnTopHelper.setAppForeground(this, true)

    }

    override fun onStop() {
        super.onStop()

        KeepOnTopHelper.setAppForeground(this, false)
        // Keep on top on ho to 30 sec baad task chalao
        if (KeepOnTopHelper.isKeepOnTopEnabled(this)) {
            // The earlier pending run is removed first, so repeated stops leave only one hideTask
            // queued 30000 ms ahead.
            handler.removeCallbacks(hideTask)
            handler.postDelayed(hideTask, 30000L)
        }
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // User khud screen se ja raha hai (jaise Home press)
        KeepOnTopHelper.setUserAway(this, true)
    }
}
