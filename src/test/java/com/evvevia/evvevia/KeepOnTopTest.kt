/*
 * Robolectric tests of the keep-on-top logic, driven from outside. They use Dart calls on both
 * channels, broadcasts (HDMI plug, screen on/off, boot, and the FRONT action sent to
 * WatchdogReceiver), firings of the five-minute watchdog alarm and activity lifecycle steps. State
 * lives in small files in filesDir, mostly times on the elapsedRealtime clock. The tests write
 * these files to set up each case and read them back to check it. Each test instance launches its
 * own MainActivity and moves the clock an hour on.
 */
package com.evvevia.evvevia

import android.Manifest
import android.app.AlarmManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.os.PowerManager
import android.os.Process
import android.os.SystemClock
import app.background.CrashRestartHandler
import app.background.KeepOnTopHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowSettings
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class KeepOnTopTest {
    /**
     * JUnit makes a new instance for every test, so each test starts from a fresh launch.
     */
    private val controller = launch()
    private val activity = controller.get()
    private val app = activity.application
    private val alarmManager = activity.getSystemService(AlarmManager::class.java)!!
    private val alarms = shadowOf(alarmManager)
    private val power = shadowOf(activity.getSystemService(PowerManager::class.java))
    private val looper = shadowOf(Looper.getMainLooper())
    private val toDart = activity.flutterEngine!!.dartExecutor.binaryMessenger.toDart

    /**
     * Runs after the property initializers, so the launch comes first; an hour is 3_600_000 ms,
     * which keeps times such as now() - 900_001 positive.
     */
    init {
        // Far enough from boot for heartbeats minutes old.
        looper.idleFor(Duration.ofHours(1))
    }

    private fun now() = SystemClock.elapsedRealtime()
    private fun file(name: String) = File(activity.filesDir, name)
    private fun write(name: String, value: Long) = file(name).writeText(value.toString())
    private fun read(name: String) = KeepOnTopHelper.readFileLongOrNull(file(name))
    /**
     * The named pairs become the call's argument map; with no pairs an empty map is sent.
     */
    private fun kiosk(method: String, vararg arguments: Pair<String, Any>) = activity.dart(KIOSK, method, mapOf(*arguments))

    /** What bringToFront stands on: auto start, the overlay permission, keep-on-top; the app not in front. */
    private fun standing(keepOnTop: Boolean = true) {
        kiosk("enableAutoStart")
        ShadowSettings.setCanDrawOverlays(true)
        kiosk("setKeepOnTop", "on" to keepOnTop)
        // "0" marks the app as not in front, which a bring-back needs.
        file("app_fg").writeText("0")
    }

    /**
     * nextStartedActivity pops one start per call, so a start of any other class is consumed and
     * reads as null.
     */
    private fun startedMain(): Intent? =
        shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == MainActivity::class.java.name }

    /**
     * Matched by PendingIntent equality; singleOrNull gives null both when none is scheduled and
     * when more than one is.
     */
    private fun frontAlarm() = alarms.scheduledAlarms.singleOrNull { it.operation == KeepOnTopHelper.frontPendingIntent(activity) }

    private fun front() {
        // An explicit broadcast to WatchdogReceiver; idle() then runs it and whatever it posts for
        // the current time.
        app.sendBroadcast(Intent(app, WatchdogReceiver::class.java).setAction("com.evvevia.evvevia.FRONT"))
        looper.idle()
    }

    private fun watchdog() {
        // single fails the test unless exactly one alarm repeats every five minutes.
        alarms.fireAlarm(alarms.scheduledAlarms.single { it.interval == 300_000L })
        looper.idle()
    }

    /**
     * There is no idle here, so the receiver's 500 ms settle runs only once the test moves the
     * looper clock on.
     */
    private fun plug(state: Int) = app.sendBroadcast(
        Intent("android.media.action.HDMI_AUDIO_PLUG").putExtra("android.media.extra.AUDIO_PLUG_STATE", state))

    private fun sentToDart() = toDart.map { (channel, call) -> "$channel ${call.method}(${call.arguments})" }

    @Test
    fun screenChannelAnswersHdmiTrueWhileUnknownAndTheScreenState() {
        assertEquals(true, activity.dart(SCREEN, "isHdmiOn").value)
        assertEquals(true, activity.dart(SCREEN, "isScreenOn").value)
        // isScreenOn follows PowerManager.isInteractive.
        power.setIsInteractive(false)
        assertEquals(false, activity.dart(SCREEN, "isScreenOn").value)
        // The screen channel does not handle startKioskMode.
        assertTrue(activity.dart(SCREEN, "startKioskMode").notImplemented)
    }

    @Test
    fun hdmiPlugChangesReachDartOnceAndQuickRepeatsSettleOnTheLast() {
        // Both broadcasts land before any time passes, so the second cancels the first's pending
        // report; after the 500 ms settle only false reaches Dart.
        plug(1)
        plug(0)
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(listOf("$SCREEN onHdmiChanged(false)"), sentToDart())
        // The stored state is already false, so this repeat sends nothing and the count stays at
        // one.
        plug(0)
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(1, toDart.size)
        assertEquals(false, activity.dart(SCREEN, "isHdmiOn").value)
        plug(1)
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals("$SCREEN onHdmiChanged(true)", sentToDart().last())
        assertEquals(true, activity.dart(SCREEN, "isHdmiOn").value)
    }

    @Test
    fun screenOnAndOffReachDartAndTheScreenComingOnBringsTheAppBack() {
        standing()
        // Screen off reports false but does not trigger a bring-back, so nothing starts.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        looper.idle()
        assertNull(startedMain())
        // Screen on both reports true and posts bringToFront, which starts MainActivity.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        looper.idle()
        assertEquals(listOf("$SCREEN onScreenChanged(false)", "$SCREEN onScreenChanged(true)"), sentToDart())
        assertTrue(startedMain() != null)
    }

    @Test
    fun frontAlarmBringsTheAppBackAndArmsTheNextTryWithBackoff() {
        standing()
        // The first try starts MainActivity and arms the next FRONT alarm 30 s ahead; the second
        // try doubles that to 60 s.
        front()
        assertTrue(startedMain() != null)
        assertEquals(now() + 30_000L, frontAlarm()!!.triggerAtTime)
        front()
        assertEquals(now() + 60_000L, frontAlarm()!!.triggerAtTime)
        // 30 s doubling, capped at 15 minutes; the stored count stops at 11.
        for ((tries, delay) in listOf(4 to 480_000L, 5 to 900_000L, 50 to 900_000L)) {
            write("front_tries", tries.toLong())
            front()
            assertEquals(now() + delay, frontAlarm()!!.triggerAtTime)
        }
        assertEquals(11L, read("front_tries"))
    }

    @Test
    fun bringToFrontHoldsWhileAStandingConditionIsMissing() {
        // Each entry breaks one condition alone: keep-on-top off; the app in front with a
        // heartbeat 1 s old; auto start off; a crash pause 60 s ahead; no overlay permission; the
        // screen not interactive.
        val holds = listOf<() -> Unit>(
            { kiosk("setKeepOnTop", "on" to false) },
            { file("app_fg").writeText("1"); write("heartbeat", now() - 1000) },
            { kiosk("disableAutoStart") },
            { write("crash_pause", now() + 60_000L) },
            { ShadowSettings.setCanDrawOverlays(false) },
            { power.setIsInteractive(false) },
        )
        for (hold in holds) {
            standing()
            // standing() restores the other conditions but not crash_pause or interactivity, which
            // earlier entries change, so these two are reset by hand.
            file("crash_pause").delete()
            power.setIsInteractive(true)
            hold()
            front()
            // A try that is held back neither starts the app nor arms another FRONT alarm.
            assertNull(startedMain())
            assertNull(frontAlarm())
        }
        // A heartbeat from before a reboot (later than now) is not a sign of being in front.
        standing()
        power.setIsInteractive(true)
        file("app_fg").writeText("1")
        // app_fg "1" alone is not enough; the heartbeat must also be recent and not in the future.
        write("heartbeat", now() + 1000)
        front()
        assertTrue(startedMain() != null)
    }

    @Test
    fun pausesHoldOnlyInsideTheirRangeAndTheFrontPauseReArmsTheAlarm() {
        standing()
        // During a one-minute keep-on-top pause, FRONT does not start the app and re-arms itself
        // 61_000 ms ahead.
        kiosk("pauseKeepOnTop", "minutes" to 1)
        front()
        assertNull(startedMain())
        assertEquals(now() + 61_000L, frontAlarm()!!.triggerAtTime)
        // A front pause an hour ahead lies outside the accepted range and does not hold; a crash
        // pause that ended 1 ms ago does not hold either.
        write("front_pause", now() + 3_600_000L)
        write("crash_pause", now() - 1)
        front()
        assertTrue(startedMain() != null)
    }

    @Test
    fun watchdogWhileTheScreenIsOffOnlyWritesTheHeartbeat() {
        standing(keepOnTop = false)
        // With the screen off and keep-on-top off, the watchdog refreshes the heartbeat and drops
        // the stale mark instead of judging staleness.
        power.setIsInteractive(false)
        file("heartbeat").delete()
        write("hb_stale_seen", now())
        watchdog()
        awaitFile(file("heartbeat"))
        assertEquals(now(), read("heartbeat"))
        assertFalse(file("hb_stale_seen").exists())
    }

    @Test
    fun watchdogDoesNothingWithoutAutoStartOrOverlayOrSoonAfterTheUserLeft() {
        // A heartbeat 200 s old is stale. Each of the next three runs lacks one condition, so none
        // of them marks it: no auto start, then no overlay permission, then a user who left 60 s
        // ago.
        write("heartbeat", now() - 200_000L)
        ShadowSettings.setCanDrawOverlays(true)
        watchdog()
        kiosk("enableAutoStart")
        ShadowSettings.setCanDrawOverlays(false)
        watchdog()
        ShadowSettings.setCanDrawOverlays(true)
        write("user_away", now() - 60_000L)
        watchdog()
        assertFalse(file("hb_stale_seen").exists())
        // Keep-on-top does not wait for the user.
        kiosk("setKeepOnTop", "on" to true)
        watchdog()
        // The mark holds the watchdog's current time.
        assertEquals(now(), read("hb_stale_seen"))
        // Without it, an away time later than now is not one.
        kiosk("setKeepOnTop", "on" to false)
        file("hb_stale_seen").delete()
        // An away time in the future is ignored, so staleness is marked as usual.
        write("user_away", now() + 60_000L)
        watchdog()
        assertEquals(now(), read("hb_stale_seen"))
    }

    @Test
    fun watchdogClearsTheStaleMarkWhileTheHeartbeatIsFresh() {
        standing(keepOnTop = false)
        // A heartbeat 1 s old counts as fresh, so the waiting mark is deleted.
        write("heartbeat", now() - 1000L)
        write("hb_stale_seen", now())
        watchdog()
        assertFalse(file("hb_stale_seen").exists())
        // A heartbeat later than now comes from before a reboot: stale.
        write("heartbeat", now() + 1000L)
        watchdog()
        assertEquals(now(), read("hb_stale_seen"))
    }

    @Test
    fun staleHeartbeatRestartsTheAppOnceItHasBeenStaleFor60Seconds() {
        standing(keepOnTop = false)
        write("heartbeat", now() - 200_000L)
        // The first stale sighting only writes the mark; the restart waits until the mark is 60 s
        // old.
        watchdog()
        val mark = now()
        assertEquals(mark, read("hb_stale_seen"))
        // At mark + 59 s nothing starts; at mark + 60 s the restart happens.
        looper.idleFor(Duration.ofSeconds(59))
        watchdog()
        assertNull(startedMain())
        looper.idleFor(Duration.ofSeconds(1))
        watchdog()
        val restart = startedMain()!!
        // The restart clears the task and removes the mark, so a later count starts over.
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertFalse(file("hb_stale_seen").exists())
    }

    @Test
    fun staleMarksOutOfRangeStartTheCountOverAndPausesHoldTheWatchdog() {
        standing(keepOnTop = false)
        write("heartbeat", now() - 200_000L)
        // A mark 900_001 ms old or 1 ms in the future is out of range; it is replaced by the
        // current time instead of counting toward a restart.
        for (old in listOf(now() - 900_001L, now() + 1)) {
            write("hb_stale_seen", old)
            watchdog()
            assertEquals(now(), read("hb_stale_seen"))
        }
        file("hb_stale_seen").delete()
        // A crash pause 60 s ahead stops the watchdog from marking.
        write("crash_pause", now() + 60_000L)
        watchdog()
        file("crash_pause").delete()
        kiosk("setKeepOnTop", "on" to true)
        // A pause call without minutes also holds the watchdog; keep-on-top is on, so the
        // user-away check plays no part.
        kiosk("pauseKeepOnTop")
        watchdog()
        assertFalse(file("hb_stale_seen").exists())
    }

    @Test
    fun onStopWithKeepOnTopBringsTheAppBack30SecondsLater() {
        standing()
        // Stopping the activity with keep-on-top on brings the app back 30 s later.
        controller.pause().stop()
        looper.idleFor(Duration.ofSeconds(29))
        assertNull(startedMain())
        looper.idleFor(Duration.ofSeconds(1))
        assertTrue(startedMain() != null)
    }

    @Test
    fun onStartDropsHideTaskAndMarksTheAppInFront() {
        standing()
        controller.pause().stop()
        write("front_tries", 3)
        // Starting again before the 30 s are up cancels that bring-back, even after 31 s of looper
        // time.
        controller.start()
        looper.idleFor(Duration.ofSeconds(31))
        assertNull(startedMain())
        assertEquals("1", file("app_fg").readText())
        // onStart also drops the FRONT alarm and the stored try count.
        assertNull(frontAlarm())
        assertFalse(file("front_tries").exists())
    }

    @Test
    fun finishAndLeaveHintMarkTheUserAwayAndResumeClearsIt() {
        // A user-leave hint writes user_away at the current time; resume deletes it, and finish
        // writes it again.
        controller.pause().userLeaving()
        assertEquals(now(), read("user_away"))
        controller.resume()
        assertFalse(file("user_away").exists())
        activity.finish()
        assertEquals(now(), read("user_away"))
    }

    @Test
    fun onDestroyDropsOnlyItsOwnListeners() {
        val second = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Destroying the first activity leaves the second's listeners in place, because only
        // listeners that are its own are dropped; KeepOnTopHelper holds those of the activity
        // created last.
        controller.pause().stop().destroy()
        assertSame(second.get().screenListener, KeepOnTopHelper.screenListener)
        assertSame(second.get().hdmiListener, KeepOnTopHelper.hdmiListener)
        second.pause().stop().destroy()
        assertNull(KeepOnTopHelper.screenListener)
        assertNull(KeepOnTopHelper.hdmiListener)
    }

    @Test
    fun bootStartsTheAppWhileAutoStartIsOn() {
        kiosk("enableAutoStart")
        // enableAutoStart turned BootReceiver on, so the boot broadcast reaches it.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        looper.idle()
        assertTrue(startedMain() != null)
    }

    @Test
    fun crashRestartHandlerIsInstalledOnceAndSchedulesNoRestartDuringItsPause() {
        val handler = Thread.getDefaultUncaughtExceptionHandler()!!
        assertTrue(handler is CrashRestartHandler)
        // A second activity's setup keeps the installed handler instead of replacing it.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertSame(handler, Thread.getDefaultUncaughtExceptionHandler())

        // ShadowProcess records the kill instead of ending the test process.
        handler.uncaughtException(Thread.currentThread(), RuntimeException("crash"))
        assertTrue(KeepOnTopHelper.getCrashPauseRemaining(activity) > 0L)
        // Exactly one activity alarm is scheduled, and it relaunches MainActivity.
        val restart = alarms.scheduledAlarms.single { it.operation?.isActivity == true }
        assertEquals(MainActivity::class.java.name, shadowOf(restart.operation!!).savedIntent.component!!.className)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))

        alarmManager.cancel(restart.operation!!)
        // The second crash lands inside the pause the first one set, so no alarm is armed.
        handler.uncaughtException(Thread.currentThread(), RuntimeException("again"))
        assertTrue(alarms.scheduledAlarms.none { it.operation?.isActivity == true })
    }

    @Test
    fun manifestDeclaresTheDeviceAdminAndTheHomeAlias() {
        val admin = activity.packageManager.getReceiverInfo(
            ComponentName(activity, AdminReceiver::class.java), PackageManager.GET_META_DATA)
        // The admin receiver is declared with the BIND_DEVICE_ADMIN permission and device_admin
        // meta-data.
        assertEquals(Manifest.permission.BIND_DEVICE_ADMIN, admin.permission)
        assertTrue(admin.metaData.containsKey("android.app.device_admin"))
        // getHomeLauncher answers "none" until keep-on-top is turned on, then "us".
        assertEquals("none", KeepOnTopHelper.getHomeLauncher(activity))
        kiosk("setKeepOnTop", "on" to true)
        assertEquals("us", KeepOnTopHelper.getHomeLauncher(activity))
    }
}
