/*
 * Drives the focus lock end to end under Robolectric: the timer keypad, the overlay services,
 * breaks, calls, silent mode, reboot and notification handling. Each test starts from a granted
 * device with the telephony singleton cleared. It then either presses through TimerFragment or
 * starts an overlay service directly with lock(). Services the app starts are not run by
 * Robolectric on their own, so runStarted pops the next queued start and creates that service by
 * hand. The main looper moves only when idle() advances it, so every timing check is a count of
 * idled seconds, and overlays() reads back the views the services added.
 */
package com.brarelix.focus

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.gridlayout.widget.GridLayout
import androidx.preference.PreferenceManager
import android.service.notification.StatusBarNotification
import app.focus.timer.service.TimerOverlayService
import app.notifications.NotificationList
import app.settings.TimerFragment
import app.telephony.TelephonyHelper
import com.brarelix.focus.activities.TabActivity
import com.brarelix.focus.activities.TimeUpActivity
import com.brarelix.focus.receivers.PowerOnReceiver
import com.brarelix.focus.services.local.pause.BreakPauseService
import com.brarelix.focus.services.local.screens.BigTimerOverlay
import com.brarelix.focus.services.local.screens.ProgressOverlay
import com.brarelix.focus.services.local.screens.PulseOverlay
import com.brarelix.focus.services.local.timeup.TimeUpService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadow.api.Shadow
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LockTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val settings get() = PreferenceManager.getDefaultSharedPreferences(app)

    @Before
    fun freshProcess() {
        // A new process: no lock is on and no phone-state listener is registered yet.
        grantedDevice(app)
        // The singleton is set back to null through reflection with access forced, so a lock in
        // this test creates and registers it again instead of reusing one left by an earlier test.
        TelephonyHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }


    /**
     * Builds a TabActivity through setup() and returns its only TimerFragment; single() fails the
     * test if there are none or several.
     */
    private fun timerFragment(): TimerFragment {
        val tabs = Robolectric.buildActivity(TabActivity::class.java).setup().get()
        return tabs.supportFragmentManager.fragments.filterIsInstance<TimerFragment>().single()
    }

    /**
     * For each key it scans the grid's children for the first enabled Button with exactly that
     * text, so an absent or disabled key throws NoSuchElementException instead of being skipped.
     */
    private fun TimerFragment.press(vararg keys: String) {
        val grid = requireView().findViewById<GridLayout>(R.id.button_grid)
        for (key in keys) (0 until grid.childCount).map { grid.getChildAt(it) }
            .first { it is Button && it.text == key && it.isEnabled }.performClick()
    }

    private fun TimerFragment.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()

    /**
     * Clicks play, where the fragment applies the start checks asserted in
     * playRefusesWhatItMayNotStart.
     */
    private fun play(fragment: TimerFragment) = fragment.requireView().findViewById<View>(R.id.play_button).performClick()

    /**
     * Advances the main looper one second so a snackbar can appear, then returns its text, or null
     * when the activity has no snackbar view.
     */
    private fun snackbar(fragment: TimerFragment) = idle(1).let { _ ->
        fragment.requireActivity().findViewById<TextView>(R.id.snackbar_text)?.text?.toString() }

    /** Runs the service that the app started last, as the system does. */
    private inline fun <reified T : android.app.Service> runStarted(): T {
        // nextStartedService removes the intent from the queue, so each call consumes one start,
        // and the assertion fails if the app started a different service first.
        val intent = shadowOf(app).nextStartedService
        assertEquals(T::class.java.name, intent.component!!.className)
        // The service is built with the very intent the app sent, so actions such as BREAK or
        // BOOT_START reach onStartCommand.
        return Robolectric.buildService(T::class.java, intent).create().startCommand(0, 1).get()
    }

    /**
     * Sends one event at (1, 1) with down and event time 0; the returned Boolean tells whether the
     * view consumed it, which the break tests use to tell a live hold from an ignored one.
     */
    private fun View.touch(action: Int) = dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1f, 1f, 0))

    /**
     * All views added through the window manager with type TYPE_APPLICATION_OVERLAY, in the order
     * they were added, which assertNoOverlayTakesABreak relies on.
     */
    private fun overlays(): List<View> = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
        .filter { (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }

    /**
     * Starts a lock without the keypad: overlay_type picks the service, and timing.time holds the
     * length in milliseconds, e.g. 30 gives 1,800,000. Type "1" runs PulseOverlay, "2" runs
     * BigTimerOverlay and anything else runs ProgressOverlay.
     */
    private fun lock(minutes: Int, type: String = "0"): TimerOverlayService {
        settings.edit().putString("overlay_type", type).apply()
        app.getSharedPreferences("timing", Context.MODE_PRIVATE).edit().putInt("time", minutes * 60000).apply()
        val intent = Intent(app, when (type) { "1" -> PulseOverlay::class.java; "2" -> BigTimerOverlay::class.java; else -> ProgressOverlay::class.java })
        // The class named by the intent is loaded and narrowed with asSubclass, so buildService
        // gets a TimerOverlayService subtype that matches the intent it is started with.
        return Robolectric.buildService(TimerOverlayService::class.java.classLoader!!.loadClass(intent.component!!.className)
            .asSubclass(TimerOverlayService::class.java), intent).create().startCommand(0, 1).get()
    }

    @Test
    fun keypadStartsTheLockAndTimeUpRingsTheAlarm() {
        val fragment = timerFragment()
        // Keys 1, 3, 0 read as 1 h 30 min, so play stores 90 × 60000 = 5,400,000 ms and queues the
        // default ProgressOverlay.
        fragment.press("1", "3", "0")
        assertEquals("01", fragment.text(R.id.hours))
        assertEquals("30", fragment.text(R.id.minutes))
        play(fragment)
        assertEquals(90 * 60000, app.getSharedPreferences("timing", 0).getInt("time", 0))
        runStarted<ProgressOverlay>()
        assertTrue(TimerOverlayService.isLockOn())
        assertEquals(1, overlays().size)
        // After 60 idled seconds the overlay shows 01:29:00, and the bootStart copy of the time
        // left is about 89 minutes within a second; that copy is what a reboot resumes from.
        idle(60)
        assertEquals("01:29:00", overlays()[0].findViewById<TextView>(R.id.timerTextView).text.toString())
        assertEquals(89 * 60000.0, app.getSharedPreferences("bootStart", 0).getLong("remainingTime", 0).toDouble(), 1000.0)

        // Idling the full 90 minutes ends the lock: the flag clears, every overlay is removed and
        // TimeUpActivity is among the started activities.
        idle(90 * 60)
        assertFalse(TimerOverlayService.isLockOn())
        assertTrue(overlays().isEmpty())
        // generateSequence drains the started-activity queue until nextStartedActivity returns
        // null, so the order of other launches does not matter.
        val started = generateSequence { shadowOf(app).nextStartedActivity }.map { it.component?.className }.toList()
        assertTrue(started.contains(TimeUpActivity::class.java.name))
        val timeUp = Robolectric.buildActivity(TimeUpActivity::class.java).setup().get()
        // The alarm service vibrates, and Stop finishes the activity; the service may stop itself
        // or be stopped from outside, so either is accepted.
        val alarm = runStarted<TimeUpService>()
        assertTrue(shadowOf(app.getSystemService(android.os.Vibrator::class.java)).isVibrating)
        timeUp.findViewById<View>(R.id.stop).performClick()
        assertTrue(timeUp.isFinishing)
        assertTrue(shadowOf(alarm).isStoppedBySelf || shadowOf(app).nextStoppedService != null)
    }

    @Test
    fun playRefusesWhatItMayNotStart() {
        val fragment = timerFragment()
        play(fragment)
        assertEquals("Seems like you forgot to set the time...", snackbar(fragment))

        // 400 reads as 4 h 00 min, over the 3-hour ceiling, so a dialog is shown and nothing is
        // queued.
        fragment.press("4", "0", "0")
        play(fragment)
        assertNull(shadowOf(app).nextStartedService)
        assertTrue(ShadowDialog.getLatestDialog().isShowing) // more than 3 hours

        // With the overlay grant withdrawn, even a 5-minute lock is refused with a snackbar.
        Device.grantOverlay(false)
        fragment.press("0")
        fragment.resetTimeInput()
        fragment.press("5")
        play(fragment)
        assertEquals("Overlay Permission is required! Restart App", snackbar(fragment))

        Device.grantOverlay(true)
        settings.edit().putBoolean("hardMode", true).apply()
        fragment.resetTimeInput()
        fragment.press("4", "1", "5")
        play(fragment) // more than 3 hours in hard mode too
        assertNull(shadowOf(app).nextStartedService)
        assertTrue(latestAlert().findViewById<TextView>(android.R.id.message)!!.text.startsWith("For security reasons"))

        fragment.resetTimeInput()
        // 50 minutes is under the ceiling, so hard mode only asks first; the service is queued
        // only once the positive button's listener runs on the idled main loop.
        fragment.press("5", "0")
        play(fragment) // 50 minutes in hard mode: asks first
        val confirm = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertNull(shadowOf(app).nextStartedService)
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idle(0)
        runStarted<ProgressOverlay>()

        // A digit is pressed so that play has a time to check; with a lock already on it reports
        // so and queues nothing.
        fragment.press("1")
        play(fragment)
        assertEquals("Focus Timer is already Active!", snackbar(fragment))
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun keypadRules() {
        val fragment = timerFragment()
        // A leading 0 is dropped, leaving timeString empty. Only four digits are kept, so 1, 2, 3,
        // 4, 5 shows 12 h 34 min. Backspace drops the last digit, turning 1234 into 123, read as
        // 01:23, and a long press clears the input to 0 ms.
        fragment.press("0")
        assertEquals(0, fragment.timeString.length) // no leading zero
        fragment.press("1", "2", "3", "4", "5")
        assertEquals("12", fragment.text(R.id.hours))
        assertEquals("34", fragment.text(R.id.minutes))
        val backspace = fragment.requireView().findViewById<View>(R.id.backspace)
        backspace.performClick()
        assertEquals("01", fragment.text(R.id.hours))
        assertEquals("23", fragment.text(R.id.minutes))
        backspace.performLongClick()
        assertEquals("00", fragment.text(R.id.minutes))
        assertEquals(0, fragment.lockTimeMillis)
    }

    @Test
    fun holdingTheProgressOverlayTakesABreakAndTheLockComesBackWithTheTimeLeft() {
        settings.edit().putInt("custom_break_time", 20).apply()
        // A minute into a 30-minute lock, a press on the overlay's parent is consumed; held for 4
        // s, it removes the overlay and counts one break while the lock flag stays on.
        lock(30)
        idle(60)
        val parent = overlays()[0].findViewById<View>(R.id.parent)
        assertTrue(parent.touch(MotionEvent.ACTION_DOWN))
        idle(4)
        assertTrue(overlays().isEmpty())
        assertEquals(1, settings.getInt("times_break_taken", 0))
        assertTrue(TimerOverlayService.isLockOn())
        runStarted<BreakPauseService>()
        // Nothing is queued 19 s into the break, but the resume with action <package>.BREAK is
        // queued by 21 s, matching the 20 stored above; peek leaves that start for runStarted.
        idle(19)
        assertNull(shadowOf(app).nextStartedService)
        idle(2)
        val resume = shadowOf(app).peekNextStartedService()
        assertEquals("${app.packageName}.BREAK", resume.action)
        runStarted<ProgressOverlay>()
        // 30:00 less the 60 s idled and the 4 s hold gives 00:28:56, so the break's seconds are
        // not taken off the lock.
        assertEquals("00:28:56", overlays()[0].findViewById<TextView>(R.id.timerTextView).text.toString())
    }

    /** Locks with each overlay and tries its break: a hold on the Progress and Big timer, a double tap on the Pulse. */
    private fun assertNoOverlayTakesABreak() {
        // One lock of each type is stacked in the order progress, big timer, pulse, which is how
        // takeLast(3) destructures them; since views are appended, a second call picks its own
        // three.
        for (type in listOf("0", "2", "1")) lock(30, type)
        idle(1)
        val (progress, bigTimer, pulse) = overlays().takeLast(3)
        // A false result means the view did not take the press, so no hold can begin.
        assertFalse(progress.findViewById<View>(R.id.parent).touch(MotionEvent.ACTION_DOWN))
        assertFalse(bigTimer.findViewById<View>(R.id.linear_parent).touch(MotionEvent.ACTION_DOWN))
        pulse.findViewById<View>(R.id.pulsator).apply { performClick(); performClick() }
        // Five seconds is longer than the 4-second hold that takes a break elsewhere, so any break
        // would have happened by now.
        idle(5)
        assertTrue(overlays().containsAll(listOf(progress, bigTimer, pulse)))
    }

    @Test
    fun theBreakLimitAndHardModeStopEveryBreak() {
        // With times_break_taken equal to break_limit (2 of 2), the overlay shows
        // break_limit_reached, refuses every break and leaves the count at 2.
        settings.edit().putInt("break_limit", 2).putInt("times_break_taken", 2).apply()
        lock(30)
        assertEquals(app.getString(R.string.break_limit_reached), overlays()[0].findViewById<TextView>(R.id.breakText).text.toString())
        assertNoOverlayTakesABreak()
        assertEquals(2, settings.getInt("times_break_taken", 0))

        // With the count reset to 0, hard mode alone must still refuse, so the count stays at 0.
        settings.edit().putInt("times_break_taken", 0).putBoolean("hardMode", true).apply()
        assertNoOverlayTakesABreak()
        assertEquals(0, settings.getInt("times_break_taken", 0))
    }

    @Test
    fun doubleTapOnThePulseTakesABreak() {
        lock(30, "1")
        val pulsator = overlays()[0].findViewById<View>(R.id.pulsator)
        // A press that a parent takes over ends in a cancel, and the pulse grows back.
        pulsator.touch(MotionEvent.ACTION_DOWN)
        idle(1)
        pulsator.touch(MotionEvent.ACTION_CANCEL)
        idle(1)
        // After the cancel the pulse is back at full scale; a first click leaves the overlay up
        // and a second one takes the break.
        assertEquals(1f, pulsator.scaleX)
        pulsator.performClick()
        assertEquals(1, overlays().size)
        pulsator.performClick()
        assertTrue(overlays().isEmpty())
        assertEquals(2, app.getSharedPreferences("breakPrefs", 0).getInt("overlayType", -1))
    }

    @Test
    fun aRingingCallPausesTheLockUntilThePhoneIsIdle() {
        // With phone_state on, the lock listens to call state, and setCallState on the shadow
        // manager delivers the change.
        settings.edit().putBoolean("phone_state", true).apply()
        lock(30)
        idle(10)
        val phone = shadowOf(app.getSystemService(android.telephony.TelephonyManager::class.java))
        phone.setCallState(android.telephony.TelephonyManager.CALL_STATE_RINGING)
        // Ringing removes the overlay without counting a break and starts BreakPauseService; 120 s
        // of call queue nothing.
        assertTrue(overlays().isEmpty())
        assertEquals(0, settings.getInt("times_break_taken", 0))
        runStarted<BreakPauseService>()
        idle(120)
        assertNull(shadowOf(app).nextStartedService)
        phone.setCallState(android.telephony.TelephonyManager.CALL_STATE_IDLE)
        // Idle saves 30 min less the 10 s before the call, 1,790,000 ms within a second, so the
        // call's two minutes are not counted, and the lock resumes.
        assertEquals(30 * 60000 - 10000.0, app.getSharedPreferences("timing", 0).getLong("remainingTime", 0).toDouble(), 1000.0)
        runStarted<ProgressOverlay>()
        assertEquals(1, overlays().size)
    }

    @Test
    fun silentModeLastsTheLockAndDismissedNotificationsAreSummedUpAtTimeUp() {
        val notifications = app.getSystemService(android.app.NotificationManager::class.java)
        // Policy access is granted on the shadow so that silent_mode can change the interruption
        // filter.
        shadowOf(notifications).setNotificationPolicyAccessGranted(true)
        settings.edit().putBoolean("silent_mode", true).apply()
        app.getSharedPreferences("notificationCount", 0).edit().putInt("count", 2).apply()
        // A 1-minute lock sets the filter to NONE; at 61 s it has ended, the filter is back to ALL
        // and, with a stored count of 2, notification 6984 has been posted.
        lock(1)
        assertEquals(android.app.NotificationManager.INTERRUPTION_FILTER_NONE, notifications.currentInterruptionFilter)
        idle(61)
        assertEquals(android.app.NotificationManager.INTERRUPTION_FILTER_ALL, notifications.currentInterruptionFilter)
        assertNotNull(shadowOf(notifications).getNotification(6984))
    }

    @Test
    fun aRebootResumesTheLockWithItsTimeLeft() {
        // The stored state reads as a 30-minute lock (1,800,000 ms) with 10 minutes left (600,000
        // ms), which the resumed overlay shows as 00:10:00 while reporting the original length.
        app.getSharedPreferences("bootStart", 0).edit().putInt("timeCount", 1800000).putLong("remainingTime", 600000L).apply()
        PowerOnReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals("${app.packageName}.BOOT_START", shadowOf(app).peekNextStartedService().action)
        runStarted<ProgressOverlay>()
        assertEquals("00:10:00", overlays()[0].findViewById<TextView>(R.id.timerTextView).text.toString())
        assertEquals(600000.0, TimerOverlayService.getTimeLeft().toDouble(), 1000.0)
        assertEquals(1800000L, TimerOverlayService.getLockLength())

        // A second boot broadcast while the resumed lock is on queues nothing.
        PowerOnReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNull(shadowOf(app).nextStartedService) // a lock is already on
    }

    @Test
    fun notificationsAreDismissedWhileLockedAndEachAppIsKeptOnce() {
        settings.edit().putBoolean("dismiss_notifs", true).apply()
        // The listener is connected before the lock begins, so every post during the lock goes
        // through it.
        val listener = Robolectric.buildService(com.brarelix.focus.services.GlobalNotificationListener::class.java).create().get()
        listener.onListenerConnected()
        lock(30)
        for (pkg in listOf("com.example.chat", "com.example.mail")) {
            // The two sample packages are installed so the package manager knows them as apps.
            shadowOf(app.packageManager).installPackage(android.content.pm.PackageInfo().apply {
                packageName = pkg
                applicationInfo = android.content.pm.ApplicationInfo().apply { packageName = pkg; name = pkg }
            })
        }
        // The system's own and the app's notifications are snoozed and their packages kept once each.
        for (pkg in listOf("com.example.chat", "com.example.mail", "com.example.chat", "android", app.packageName, "android")) {
            val notification = android.app.Notification.Builder(app, "c").setSmallIcon(R.drawable.notif).build()
            listener.onNotificationPosted(
                StatusBarNotification(pkg, pkg, 1, null, 0, 0, 0, notification, android.os.Process.myUserHandle(), 0L),
                android.service.notification.NotificationListenerService.RankingMap(arrayOf())
            )
        }
        // Six posts raise the count to 5; the history keeps chat and mail once each in first-seen
        // order, and the system and app packages go to pendingPackages once each.
        assertEquals(5, app.getSharedPreferences("notificationCount", 0).getInt("count", 0))
        assertEquals(listOf("com.example.chat", "com.example.mail"), NotificationList(app).getNotifications())
        assertEquals(listOf("android", app.packageName), listener.pendingPackages)
    }
}
