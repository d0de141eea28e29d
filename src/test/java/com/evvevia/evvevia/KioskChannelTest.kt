/*
 * Drives the kiosk method channel through the launched activity and checks each answer against
 * what the Robolectric shadows then hold: lock-task packages, component enabled states, started
 * activities, alarms, marker files, preferences and the pause time that KeepOnTopHelper reports.
 * Every request goes through call, which hands a method name and named arguments to activity.dart
 * on the KIOSK channel. The assertions read the returned value, error, done and notImplemented
 * fields. When a branch needs a device owner, granted permissions, known locations or storage
 * figures, that shadow state is set before the call. The result is then compared with the shadow
 * state the call leaves behind.
 */
package com.evvevia.evvevia

import android.Manifest
import android.app.ActivityManager
import android.app.AlarmManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import app.background.KeepOnTopHelper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowStatFs
import java.io.File

@RunWith(RobolectricTestRunner::class)
class KioskChannelTest {
    /**
     * Set each time JUnit creates an instance, which is once per test, so each test starts from
     * the activity that launch() gives.
     */
    private val activity = launch().get()
    private val pm = activity.packageManager
    /**
     * The !! fails the test at construction if the service is missing; every device owner case
     * sets its owner through this manager's shadow.
     */
    private val dpm = activity.getSystemService(DevicePolicyManager::class.java)!!
    /**
     * The admin component that the owner cases make device owner; the failing-policy case makes
     * another component owner, so that calls naming this one are refused.
     */
    private val admin = ComponentName(activity, AdminReceiver::class.java)
    /**
     * Named by a string class name; setKeepOnTop switches this component's enabled state and its
     * role as the persistent home.
     */
    private val homeAlias = ComponentName(activity.packageName, "com.evvevia.evvevia.HomeAlias")

    /**
     * Each pair becomes one entry of the arguments map; if a key repeats, the last value wins, as
     * mapOf keeps it.
     */
    private fun call(method: String, vararg arguments: Pair<String, Any>) = activity.dart(KIOSK, method, mapOf(*arguments))

    @Test
    fun kioskModeAsDeviceOwnerLocksTheTaskAndReleasesOwnership() {
        shadowOf(dpm).setDeviceOwner(admin)
        assertEquals(true, call("isDeviceOwner").value)
        // The owner path answers with a fixed string and sets the lock-task packages for admin to
        // this package alone.
        assertEquals("kiosk (device owner)", call("startKioskMode").value)
        assertArrayEquals(arrayOf(activity.packageName), dpm.getLockTaskPackages(admin))
        assertEquals(mapOf("owner" to true, "locked" to true), call("kioskStatus").value)
        assertEquals(false, call("canKillRestart").value)
        // Exiting ends the lock but keeps ownership, so only locked changes in the status;
        // kioskRelease then empties the lock-task list.
        call("exitKioskMode")
        assertEquals(mapOf("owner" to true, "locked" to false), call("kioskStatus").value)
        assertEquals("released", call("kioskRelease").value)
        assertArrayEquals(arrayOf<String>(), dpm.getLockTaskPackages(admin))
    }

    @Test
    fun kioskModeWithoutOwnerPinsOrSkipsAndAFailingPolicyCallAnswersKioskError() {
        // With no device owner, silentOnly makes the start skip; without silentOnly, the same
        // state asks for screen pinning instead.
        assertEquals("skipped (not device owner)", call("startKioskMode", "silentOnly" to true).value)
        assertEquals("not owner", call("kioskRelease").value)
        assertEquals("screen pinning requested", call("startKioskMode").value)
        // Owner under another admin component: the policy call with AdminReceiver is refused.
        shadowOf(dpm).setDeviceOwner(ComponentName(activity.packageName, "com.evvevia.evvevia.Other"))
        // Only the KIOSK_ERROR prefix is fixed; the text after it is not asserted.
        assertTrue(call("startKioskMode").error!!.startsWith("KIOSK_ERROR: "))
    }

    @Test
    fun permissionsAnswerGrantedOrOpenTheirSettingsWithAFrontPause() {
        assertEquals(false, call("hasLocationPermission").value)
        // The coarse permission alone is enough for hasLocationPermission to answer true.
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        assertEquals(true, call("hasLocationPermission").value)

        assertEquals(false, call("canDrawOverlays").value)
        // While overlays are refused, the request opens the overlay settings screen and starts a
        // front pause of 300_000 ms, five minutes.
        assertEquals("opened", call("requestOverlayPermission").value)
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).nextStartedActivity.action)
        assertEquals(300_000L, KeepOnTopHelper.getFrontPauseRemaining(activity))
        // Once the shadow allows overlays, the same request answers granted instead of opened.
        ShadowSettings.setCanDrawOverlays(true)
        assertEquals("granted", call("requestOverlayPermission").value)

        assertEquals(false, call("canInstallPackages").value)
        assertEquals("opened", call("requestInstallPermission").value)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)
        // The install permission follows the same pattern: opened while refused, and granted after
        // the package manager shadow allows install requests.
        shadowOf(pm).setCanRequestPackageInstalls(true)
        assertEquals(true, call("canInstallPackages").value)
        assertEquals("granted", call("requestInstallPermission").value)
    }

    @Test
    fun permissionScreensThatNothingOpensAnswerUnavailable() {
        // With checkActivities(true), the shadow refuses intents that no activity resolves, so
        // neither request finds a settings screen to open.
        shadowOf(activity.application).checkActivities(true)
        assertEquals("unavailable", call("requestOverlayPermission").value)
        assertEquals("unavailable", call("requestInstallPermission").value)
    }

    @Test
    fun webGeolocationAnswersTheNewestKnownLocation() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = shadowOf(activity.getSystemService(LocationManager::class.java))
        // GPS gets time 2000 and network gets 1000, and the latitude is time/1000. So GPS gives
        // 2.0 and network gives 1.0, and the expected 2.0 shows that the newer fix wins.
        for ((provider, time) in listOf(LocationManager.GPS_PROVIDER to 2000L, LocationManager.NETWORK_PROVIDER to 1000L)) {
            lm.setProviderEnabled(provider, true)
            lm.setLastKnownLocation(provider, Location(provider).apply {
                latitude = time / 1000.0; longitude = 10.0; accuracy = 5f; this.time = time
            })
        }
        // Accuracy is set as the Float 5f but expected as the Double 5.0 in the answer map.
        assertEquals(mapOf("latitude" to 2.0, "longitude" to 10.0, "accuracy" to 5.0), call("webGeolocation").value)
    }

    @Test
    fun webGeolocationAnswersNullWithoutPermissionOrWithoutLocation() {
        // Without permission the call still completes, marked done, with a null value rather than
        // an error.
        val denied = call("webGeolocation")
        assertTrue(denied.done)
        assertNull(denied.value)
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // With fine permission but no provider holding a last location, the answer is null as
        // well.
        val unknown = call("webGeolocation")
        assertTrue(unknown.done)
        assertNull(unknown.value)
    }

    @Test
    fun autoStartSetsThePreferenceAndTheBootReceiver() {
        val boot = ComponentName(activity, BootReceiver::class.java)
        call("enableAutoStart")
        // Each getBoolean default is the opposite of the expected value, so a missing key fails
        // the assertion.
        assertTrue(activity.prefs.getBoolean("auto_start", false))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(boot))
        call("disableAutoStart")
        assertFalse(activity.prefs.getBoolean("auto_start", true))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(boot))
    }

    @Test
    fun setKeepOnTopSwitchesTheMarkerTheHomeAliasAndTheFrontAlarm() {
        val alarms = shadowOf(activity.getSystemService(AlarmManager::class.java))
        call("setKeepOnTop", "on" to true)
        assertTrue(File(activity.filesDir, "keep_on_top").exists())
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(homeAlias))
        // The alarm is scheduled by hand so that turning keep-on-top off can be seen to cancel it.
        KeepOnTopHelper.scheduleFrontAlarm(activity, 30_000L)
        call("setKeepOnTop", "on" to false)
        assertFalse(File(activity.filesDir, "keep_on_top").exists())
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(homeAlias))
        // Each scheduled alarm's operation is compared with the PendingIntent that
        // frontPendingIntent builds now.
        assertTrue(alarms.scheduledAlarms.none { it.operation == KeepOnTopHelper.frontPendingIntent(activity) })
    }

    @Test
    fun setKeepOnTopAsDeviceOwnerMakesTheHomeAliasThePersistentHome() {
        shadowOf(dpm).setDeviceOwner(admin)
        val homes = ArrayList<ComponentName>()
        call("setKeepOnTop", "on" to true)
        // The filter list is thrown away; only the preferred activities collected into homes are
        // checked.
        shadowOf(pm).getPersistentPreferredActivities(ArrayList<IntentFilter>(), homes, activity.packageName)
        assertEquals(listOf(homeAlias), homes)
        call("setKeepOnTop", "on" to false)
        // Cleared so that the second read cannot show the first read's entries.
        homes.clear()
        shadowOf(pm).getPersistentPreferredActivities(ArrayList<IntentFilter>(), homes, activity.packageName)
        assertTrue(homes.isEmpty())
    }

    @Test
    fun pauseKeepOnTopDefaultsToFiveMinutes() {
        // With no argument, the pause is 300_000 ms, five minutes.
        call("pauseKeepOnTop")
        assertEquals(300_000L, KeepOnTopHelper.getFrontPauseRemaining(activity))
    }

    @Test
    fun keepOnTopStatusAskDefaultHomeAndHeartbeat() {
        // A fresh activity reports no default home, no overlay right, no owner, and canBringBack
        // false.
        assertEquals(mapOf("home" to "none", "overlay" to false, "owner" to false, "canBringBack" to false),
            call("keepOnTopStatus").value)
        ShadowSettings.setCanDrawOverlays(true)
        // The test sets both overlays and auto-start before canBringBack turns true, so it does
        // not show whether either alone is enough.
        call("enableAutoStart")
        assertEquals(true, (call("keepOnTopStatus").value as Map<*, *>)["canBringBack"])

        // Asking for the default home opens the home settings and pauses for 180_000 ms, three
        // minutes.
        assertEquals("settings", call("askDefaultHome").value)
        assertEquals("android.settings.HOME_SETTINGS", shadowOf(activity).nextStartedActivity.action)
        assertEquals(180_000L, KeepOnTopHelper.getFrontPauseRemaining(activity))
        // Once the leanback feature is declared, the same call answers none.
        shadowOf(pm).setSystemFeature("android.software.leanback", true)
        assertEquals("none", call("askDefaultHome").value)

        // The file is deleted first, so if it exists afterwards, heartbeat wrote it.
        File(activity.filesDir, "heartbeat").delete()
        call("heartbeat")
        awaitFile(File(activity.filesDir, "heartbeat"))
        assertTrue(File(activity.filesDir, "heartbeat").exists())
    }

    @Test
    fun deviceInfoInMiBAndTheInstallerSource() {
        // ShadowStatFs counts 4096-byte blocks. 1_310_720 blocks make 5120 MiB, and 262_144
        // available blocks make 1024 MiB, so free follows the available blocks, not the zero free
        // blocks.
        ShadowStatFs.registerStats(activity.filesDir, 1_310_720, 0, 262_144)
        assertEquals(mapOf("free" to 1024L, "total" to 5120L), call("storageInfo").value)
        val am = activity.getSystemService(ActivityManager::class.java)
        // totalMem is given in bytes, 2048 MiB, and comes back as 2048, so memory is reported in
        // MiB too.
        shadowOf(am).setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 2048L * 1024 * 1024 })
        shadowOf(am).setIsLowRamDevice(true)
        assertEquals(mapOf("total" to 2048L, "low" to true), call("memInfo").value)
        // With no install source set, the answer is an empty string, not null.
        assertEquals("", call("installerSource").value)
        shadowOf(pm).setInstallSourceInfo(activity.packageName, "com.android.vending", "com.android.vending")
        assertEquals("com.android.vending", call("installerSource").value)
    }

    @Test
    fun installApkCommitsASessionWhoseStatusLastInstallResultReportsOnce() {
        assertEquals(true, call("selfUpdateAllowed").value)
        val apk = File(activity.cacheDir, "update.apk").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // Installing answers committed, pauses for 1_800_000 ms (thirty minutes), opens one
        // session and stores committed as the last result.
        assertEquals("committed", call("installApk", "path" to apk.path).value)
        assertEquals(1_800_000L, KeepOnTopHelper.getFrontPauseRemaining(activity))
        assertEquals(1, pm.packageInstaller.mySessions.size)
        assertEquals("committed", call("lastInstallResult").value)
        // The installer's status: first the user's confirmation (not device owner), then success.
        val status = Intent("com.evvevia.evvevia.INSTALL_STATUS").setPackage(activity.packageName)
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // The pending-user-action status carries the confirm intent, which the application starts;
        // the success status that follows replaces the stored result.
        activity.sendBroadcast(Intent(status).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm))
        activity.sendBroadcast(Intent(status).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        // The broadcasts reach their receiver only when the main looper runs, so it is idled
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(confirm.action, shadowOf(activity.application).nextStartedActivity.action)
        assertEquals("status ${PackageInstaller.STATUS_SUCCESS}", call("lastInstallResult").value)
        // The status is reported once: the next read gives an empty string.
        assertEquals("", call("lastInstallResult").value)
    }

    @Test
    fun installApkThatCannotBeReadStoresItsError() {
        // An unreadable path answers with an error: prefix, and the same text is stored as the
        // last result.
        val answer = call("installApk", "path" to "/no/such.apk").value as String
        // The answer doubles as the failure message, so a wrong answer is shown.
        assertTrue(answer, answer.startsWith("error: "))
        assertEquals(answer, call("lastInstallResult").value)
    }

    @Test
    fun anyOtherMethodIsNotImplemented() {
        // An unknown method answers notImplemented rather than an error.
        assertTrue(call("noSuchMethod").notImplemented)
    }
}
