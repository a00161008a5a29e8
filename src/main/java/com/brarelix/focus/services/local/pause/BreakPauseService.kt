/*
 * Runs a sticky foreground service for the length of a pause, driven by the "breakPrefs" file. If
 * its "isBreak" flag is true, a BreakPauseTimer counts down the stored break length. Otherwise the
 * service waits for TelephonyHelper's onIdle callback. finishBreak ends the pause: it copies
 * values into "timing", starts the overlay chosen by "overlayType", then clears breakPrefs and
 * stops, so breakPrefs must be filled before the service starts.
 */
package com.brarelix.focus.services.local.pause

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import app.pause.timer.BreakPauseTimer
import app.telephony.TelephonyHelper
import com.brarelix.focus.R
import com.brarelix.focus.services.local.screens.BigTimerOverlay
import com.brarelix.focus.services.local.screens.ProgressOverlay
import com.brarelix.focus.services.local.screens.PulseOverlay

class BreakPauseService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Fetched anew on each access; finishBreak reads and clears the same file through this
     * property.
     */
    val breakPrefs: SharedPreferences get() = getSharedPreferences("breakPrefs", MODE_PRIVATE)

    @SuppressLint("NewApi")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (breakPrefs.getBoolean("isBreak", true)) {
            // Starts a countdown from "breakTime", saved in seconds (default 30), ticking every
            // 1000 ms.
            BreakPauseTimer(
                this@BreakPauseService,
                breakPrefs.getInt("breakTime", 30) * 1000L,
                1000L
            ).start()
        } else {
            // Here no timer runs; the pause ends when TelephonyHelper invokes onIdle, which calls
            // finishBreak.
            TelephonyHelper.getInstance(this@BreakPauseService).onIdle = {
                finishBreak(this@BreakPauseService)
            }
        }

        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The builder and the channel below must use the same id, since on API 26+ a notification
        // posts only to an existing channel.
        val CHANNEL_ID = "489600"

        val notificationBuilder = NotificationCompat.Builder(this@BreakPauseService, CHANNEL_ID)
        notificationBuilder.setContentTitle(resources.getString(R.string.app_name))
        notificationBuilder.setContentText(
            if (breakPrefs.getBoolean("isBreak", true)) {
                "Break Mode"
            } else {
                "Timer Paused..."
            }
        )
        notificationBuilder.setSmallIcon(R.drawable.notif)
        notificationBuilder.setColor(
            getSharedPreferences("colorPrimary", MODE_PRIVATE).getInt(
                "colorPrimary",
                ContextCompat.getColor(this, R.color.colorPrimary)
            )
        )
        notificationBuilder.build()
        // Channels exist only from API 26; creating one whose id already exists adds no second
        // channel, so repeating this on each start is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "Focus - Timer Paused"
            val importance = NotificationManager.IMPORTANCE_LOW
            val notificationChannel = NotificationChannel(CHANNEL_ID, name, importance)
            notificationChannel.enableLights(true)
            notificationChannel.lightColor = Color.RED
            notificationChannel.enableVibration(false)
            notificationManager.createNotificationChannel(notificationChannel)
        }
        startForeground(10298, notificationBuilder.build())
        // After the system kills it, the service is recreated with a null intent, which
        // onStartCommand tolerates because it reads only preferences.
        return START_STICKY
    }

    companion object {
        @JvmStatic
        fun finishBreak(service: BreakPauseService) {
            // Both values default to 0 and must be read before breakPrefs is cleared below; e.g. a
            // stored resumeTime of 90000 becomes remainingTime 90000L.
            service.getSharedPreferences("timing", MODE_PRIVATE).edit()
                .putInt("time", service.breakPrefs.getInt("totalTime", 0))
                .putLong("remainingTime", (service.breakPrefs.getInt("resumeTime", 0)).toLong())
                .apply()
            // 0, 1 and 2 match the getOverlayType values of ProgressOverlay, BigTimerOverlay and
            // PulseOverlay.
            val overlayClass = when (service.breakPrefs.getInt("overlayType", 0)) {
                0 -> ProgressOverlay::class.java
                1 -> BigTimerOverlay::class.java
                2 -> PulseOverlay::class.java
                else -> null
            }
            ContextCompat.startForegroundService(
                service,
                Intent(service, overlayClass).apply {
                    action = "${service.packageName}.BREAK"
                }
            )
            // Clearing wipes every key read above, so a later start finds only defaults, such as
            // isBreak true.
            service.breakPrefs.edit().clear().apply()
            service.stopSelf()
            service.stopForeground(true)
        }
    }
}
