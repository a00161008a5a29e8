/*
 * Runs a focus lock as a foreground service. onStartCommand reads the session from the "timing"
 * preferences, sets the shared companion state, posts the ongoing notification, adds a full-screen
 * window built from the subclass's layout and starts a countdown that ticks each second. Each tick
 * saves the time left under "bootStart" and, while the window is attached, hands the subclass the
 * formatted time. The lock ends in one of two ways: timeUp removes the window, restores the
 * interruption filter and stops the service, while setBreak saves the state under "breakPrefs" and
 * hands over to BreakPauseService. Subclasses supply the layout, the view setup, the timer display
 * and the ad.
 */
package app.focus.timer.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Build
import android.os.CountDownTimer
import android.os.IBinder
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import app.telephony.TelephonyHelper
import com.anjlab.android.iab.v3.BillingProcessor
import com.brarelix.focus.R
import com.brarelix.focus.activities.DummyActivity
import com.brarelix.focus.receivers.TimeUpReceiver
import com.brarelix.focus.services.local.pause.BreakPauseService
import com.google.android.gms.ads.AdView

/**
 * The focus lock: a foreground service that draws its overlay over every app and counts down
 * until the time is up. ProgressOverlay (0), BigTimerOverlay (1) and PulseOverlay (2) draw it.
 */
abstract class TimerOverlayService : Service() {

    /**
     * Its value is stored under "overlayType" when a break starts.
     */
    abstract fun getOverlayType(): Int
    /**
     * Destroyed when the time is up or a break starts; null means there is nothing to destroy.
     */
    abstract fun getAdView(): AdView?
    abstract fun getLayoutId(): Int
    /**
     * Receives the remaining time as it was read, which is 0 on a fresh start, not the derived
     * timeLeft.
     */
    abstract fun startTimer(sessionTime: Long, remainingTime: Long)
    /**
     * Called on every tick while the window is attached, with the text from formatTime and the raw
     * ms.
     */
    abstract fun showMessage(time: String, millis: Long)
    /**
     * Called once the inflated view is in the window and before startTimer; it is never called
     * when adding the view fails.
     */
    abstract fun setOverlayView(view: View)

    /**
     * Created in each onStartCommand; reading it before the first start throws.
     */
    lateinit var billingProcessor: BillingProcessor
    /**
     * Null while no window is attached: before the first add, when adding fails and after
     * closeOverlay.
     */
    private var overlayView: View? = null
    private var countDown: CountDownTimer? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val timing = getSharedPreferences("timing", MODE_PRIVATE)
        // The length is read as ms held in an Int, which caps a session near 24.8 days; it is 0
        // when nothing is stored.
        val sessionTime = timing.getInt("time", 0).toLong()
        // A break, a call or a reboot resumes with the time that was left; a fresh start has none.
        val remainingTime = timing.getLong("remainingTime", 0L)
        // Both keys are consumed here, so a later start that finds no remaining time runs the full
        // session.
        timing.edit().remove("remainingTime").remove("from_receiver").apply()

        lockLength = sessionTime
        // For example, a session of 1,500,000 ms resumed with 600,000 ms left counts down 10
        // minutes, while lockLength stays 1,500,000.
        timeLeft = if (remainingTime != 0L) remainingTime else sessionTime
        lockOn = true
        // Called before the window is added, because a service started with startForegroundService
        // must call startForeground soon after it starts.
        goForeground()
        billingProcessor = BillingProcessor(this, null, null)

        // If inflating or adding the window throws, for instance without overlay permission,
        // DummyActivity opens with "showDialog". The countdown still runs in that case, and
        // overlayView stays null so ticks skip showMessage.
        try {
            val view = LayoutInflater.from(this).inflate(getLayoutId(), null)
            (getSystemService(WINDOW_SERVICE) as WindowManager).addView(view, overlayParams())
            overlayView = view
            setOverlayView(view)
            startTimer(sessionTime, remainingTime)
            // A service context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
            startActivity(Intent(this, DummyActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            startActivity(
                Intent(this, DummyActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("showDialog", true)
            )
        }

        // isFirst is true only when no remaining time was stored.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
            Intent("$packageName.remove_all_notifications").putExtra("isFirst", remainingTime == 0L)
        )
        val settings = PreferenceManager.getDefaultSharedPreferences(this)
        if (settings.getBoolean("silent_mode", false)) setSilentMode(true)
        if (settings.getBoolean("phone_state", false))
            // A ringing call then pauses the lock as a call break, which is not counted toward the
            // break limit.
            TelephonyHelper.getInstance(applicationContext).onRinging = { setBreak(false) }

        // Cancels a countdown left from an earlier start command, so two timers never tick at once
        // on the same instance.
        countDown?.cancel()
        // Counts down from timeLeft in 1,000 ms steps; onFinish runs once zero is reached, unless
        // cancel is called first.
        countDown = object : CountDownTimer(timeLeft, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                timeLeft = millisUntilFinished
                // Saved on every tick and cleared in timeUp.
                getSharedPreferences("bootStart", MODE_PRIVATE).edit()
                    .putInt("timeCount", lockLength.toInt())
                    .putLong("remainingTime", millisUntilFinished)
                    .apply()
                if (overlayView != null) showMessage(formatTime(millisUntilFinished), millisUntilFinished)
            }

            override fun onFinish() {
                timeLeft = 0L
                timeUp()
            }
        }.start()
        // The system does not recreate the service after killing it; the time left is kept only in
        // the preferences written on each tick.
        return START_NOT_STICKY
    }

    private fun goForeground() {
        // The same number is also used as the notification id in startForeground.
        val channelId = "3232"
        // Notification channels exist from Android O, and there a notification without a channel
        // is not shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                NotificationChannel(channelId, "Focus - Timer", NotificationManager.IMPORTANCE_LOW)
            )
        }
        // A stored text that is empty or missing falls back to the default title.
        val title = getSharedPreferences("custom_text", MODE_PRIVATE).getString("val", "")
        val notification = NotificationCompat.Builder(this, channelId)
            .setContentTitle(if (title.isNullOrEmpty()) "You should Focus on your Work." else title)
            .setContentText(getString(R.string.app_name))
            .setSmallIcon(R.drawable.notif)
            .setColor(getSharedPreferences("colorPrimary", MODE_PRIVATE).getInt("colorPrimary", Color.DKGRAY))
            .setOngoing(true)
            .build()
        startForeground(3232, notification)
    }

    /**
     * Builds a full-screen window over other apps. Without FLAG_NOT_FOCUSABLE or
     * FLAG_NOT_TOUCHABLE, the window takes the touches and keys meant for whatever lies below it.
     * TYPE_APPLICATION_OVERLAY is required from Android O, where TYPE_PHONE is refused for apps.
     */
    private fun overlayParams(): WindowManager.LayoutParams {
        @Suppress("DEPRECATION")
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        else WindowManager.LayoutParams.TYPE_PHONE
        return WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            type,
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or WindowManager.LayoutParams.FLAG_FULLSCREEN,
            PixelFormat.TRANSLUCENT
        )
    }

    /** Removes the overlay and stops counting; the lock state is left to the caller. */
    private fun closeOverlay() {
        countDown?.cancel()
        countDown = null
        // Removes the window only when one was added, so after a failed add or on a second call
        // nothing is removed here.
        overlayView?.let { (getSystemService(WINDOW_SERVICE) as WindowManager).removeView(it) }
        overlayView = null
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("$packageName.CloseDummyActivity"))
    }

    /**
     * The order matters. The countdown and window go first so that no tick runs after cleanup,
     * then the saved tick state is cleared so nothing resumes, and stopForeground followed by
     * stopSelf end the service last.
     */
    private fun timeUp() {
        closeOverlay()
        getSharedPreferences("bootStart", MODE_PRIVATE).edit().clear().apply()
        lockOn = false
        setSilentMode(false)
        // Clearing the callbacks keeps a later call from invoking setBreak on a stopped service.
        TelephonyHelper.getInstance(applicationContext).apply { onRinging = null; onIdle = null }
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("$packageName.Enable_Fragments"))
        sendBroadcast(Intent(this, TimeUpReceiver::class.java))
        // Sent only when "count" under "notificationCount" is above 0.
        if (getSharedPreferences("notificationCount", MODE_PRIVATE).getInt("count", 0) > 0)
            sendBroadcast(Intent(this, TimeUpReceiver::class.java).setAction("$packageName.YOU_HAD_NOTIFICATIONS"))
        getAdView()?.destroy()
        stopForeground(true)
        stopSelf()
    }

    /**
     * Pauses the lock: a break the user asked for (counted against the break limit), or a ringing
     * call (false), which BreakPauseService ends when the phone is idle again.
     */
    fun setBreak(isBreak: Boolean) {
        val settings = PreferenceManager.getDefaultSharedPreferences(this)
        // Only a break the user asks for is counted; a call break leaves the count as it is.
        if (isBreak) settings.edit().putInt("times_break_taken", settings.getInt("times_break_taken", 0) + 1).apply()
        // resumeTime is timeLeft as of the last tick, and breakTime falls back to 30 when
        // "custom_break_time" is unset.
        getSharedPreferences("breakPrefs", MODE_PRIVATE).edit()
            .putBoolean("isBreak", isBreak)
            .putInt("breakTime", settings.getInt("custom_break_time", 30))
            .putInt("totalTime", lockLength.toInt())
            .putInt("resumeTime", timeLeft.toInt())
            .putInt("overlayType", getOverlayType())
            .apply()
        // lockOn is left true, so isLockOn still reports the lock while the break runs.
        closeOverlay()
        getAdView()?.destroy()
        ContextCompat.startForegroundService(this, Intent(this, BreakPauseService::class.java))
        stopForeground(true)
        stopSelf()
    }

    fun isBreakLimitReached(): Boolean {
        val settings = PreferenceManager.getDefaultSharedPreferences(this)
        // With the default limit of 5, the sixth request is refused, because after five counted
        // breaks 5 >= 5. The count is not reset here.
        return settings.getInt("times_break_taken", 0) >= settings.getInt("break_limit", 5)
    }

    /** A break the user asks for is refused in hard mode and once the break limit is reached. */
    fun isBreakRefused(): Boolean = isHardMode() || isBreakLimitReached()

    fun isHideAllUi(): Boolean = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("hide_all_ui", false)

    fun isHardMode(): Boolean = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("hardMode", false)

    /** The saved theme colour, darkened by 30% black as the About screen darkens it. */
    fun getDarkPrimaryColor(): Int = ColorUtils.blendARGB(
        getSharedPreferences("colorPrimary", MODE_PRIVATE).getInt("colorPrimary", Color.GRAY), Color.BLACK, 0.3f
    )

    /** HH:MM:SS, counting a started second as whole, so a lock starts at its full length. */
    fun formatTime(millis: Long): String {
        // For example, 59,001 ms gives 60 s and "00:01:00", and 1 ms gives "00:00:01". Hours do
        // not wrap, so 100 h shows as "100:00:00".
        val seconds = (millis + 999) / 1000
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
    }

    /** Do Not Disturb while the lock is on (with the access granted); the user's own mode after. */
    private fun setSilentMode(on: Boolean) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Without policy access, setting the filter throws SecurityException, so the method
        // returns and nothing is changed.
        if (!manager.isNotificationPolicyAccessGranted) return
        val saved = getSharedPreferences("silentMode", Context.MODE_PRIVATE)
        if (on) {
            // The filter is saved only when none is stored yet, so a second start during the same
            // lock keeps the user's mode instead of overwriting it with NONE.
            if (!saved.contains("filter")) saved.edit().putInt("filter", manager.currentInterruptionFilter).apply()
            manager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE)
        } else if (saved.contains("filter")) {
            // Restores the saved mode and clears it, so the next lock saves the mode anew.
            manager.setInterruptionFilter(saved.getInt("filter", NotificationManager.INTERRUPTION_FILTER_ALL))
            saved.edit().clear().apply()
        }
    }

    companion object {
        /**
         * Process-wide state, shared by all instances and read by other classes through the
         * getters; it is lost when the process dies.
         */
        private var lockOn = false
        private var lockLength = 0L
        private var timeLeft = 0L

        /** Whether a lock is on: from its start, through its breaks, until the time is up. */
        fun isLockOn(): Boolean = lockOn

        /** The length of the lock that is on, in ms. */
        fun getLockLength(): Long = lockLength

        /** The time left of the lock, in ms. */
        fun getTimeLeft(): Long = timeLeft
    }
}
