/*
 * Runs a foreground alarm that loops the default alarm sound and a repeating vibration until the
 * user stops it. A normal start builds a high-priority notification whose tap action and Stop
 * button both send a stop-action intent back to this same service. The stop intent makes the
 * service send a local broadcast and stop itself, and onDestroy then releases the player, cancels
 * vibration and removes the notification. The mediaPlayer and vibrator fields carry state from
 * onStartCommand to onDestroy.
 */
package com.brarelix.focus.services.local.timeup

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.graphics.Color
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.brarelix.focus.R

class TimeUpService: Service() {

    /**
     * Assigned on every non-stop start, so it is not initialized if the first intent received is
     * the stop action.
     */
    private lateinit var notificationManager: NotificationManagerCompat

    private var vibrator: Vibrator? = null
    private var mediaPlayer: MediaPlayer? = null

    /**
     * If stop, reset or release throws, the exception is only logged and the field keeps its
     * reference.
     */
    private fun releaseMediaPlayer() {
        try {
            mediaPlayer?.let {
                it.stop()
                it.reset()
                it.release()
                mediaPlayer = null
            }
        } catch (e: Exception) {
            Log.d("Focus", "MediaPlayer crash: $e")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d("Focus", "onDestroy called successfully.")

        releaseMediaPlayer()
        vibrator?.cancel()
        // Passing true removes the foreground notification along with leaving the foreground
        // state.
        stopForeground(true)
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d("Focus", "Intent Action: ${intent?.action.toString()}, Start Id: $startId")
        // The stop action is checked before any notification or sound is set up, so a stop request
        // never restarts the alarm. START_NOT_STICKY asks the system not to recreate the service
        // after it is killed.
        if (intent?.action == "com.brarelix.focus.ACTION_STOP_TIME_UP_SERVICE") { sendLocalBroadcast(); stopSelf(); return START_NOT_STICKY }

        val stopIntent = Intent(this, TimeUpService::class.java).setAction("com.brarelix.focus.ACTION_STOP_TIME_UP_SERVICE")
        // The same pending intent serves as both the content intent and the Stop action, so
        // tapping the notification also stops the alarm.
        val stopPendingIntent = PendingIntent.getService(this, 0, stopIntent, PendingIntent.FLAG_ONE_SHOT)

        val stopButton = NotificationCompat.Action(0, "Stop", stopPendingIntent)

        notificationManager = NotificationManagerCompat.from(this)
        val notificationBuilder = NotificationCompat.Builder(this, "666")
        notificationBuilder.apply {
            setContentTitle("Focus")
            setContentText("Hey there! The Time's Up.")
            setSmallIcon(R.drawable.notif)
            // Uses the color saved under colorPrimary, falling back to the app's colorPrimary
            // resource when none is stored.
            setColor(
                getSharedPreferences("colorPrimary", MODE_PRIVATE)
                    .getInt("colorPrimary", ContextCompat.getColor(this@TimeUpService, R.color.colorPrimary))
            )
            setContentIntent(stopPendingIntent)
            setPriority(NotificationCompat.PRIORITY_MAX)
            addAction(stopButton)
        }

        val timeUpNotification = notificationBuilder.build()

        // On Android O and later the channel whose id the builder uses must exist, so it is
        // created before the notification is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(
                "666", "Focus - Time Up Notification",
                NotificationManager.IMPORTANCE_HIGH
            )
            notificationChannel.enableLights(true)
            notificationChannel.lightColor = Color.RED
            // Channel vibration is off; the service drives the Vibrator itself below.
            notificationChannel.enableVibration(false)
            notificationManager.createNotificationChannel(notificationChannel)
        }

        startForeground(777, timeUpNotification)

        vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
        val alert: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)

        try {
            mediaPlayer = MediaPlayer()
            mediaPlayer!!.reset()
            mediaPlayer!!.setDataSource(this, alert)
            // Looping keeps the sound playing until onDestroy releases the player.
            mediaPlayer!!.isLooping = true

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mediaPlayer!!.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build()
                )
            } else {
                mediaPlayer!!.setAudioStreamType(AudioManager.STREAM_ALARM)
            }

            mediaPlayer!!.prepare()
            // Starts the alarm sound once the player reports it is prepared
            mediaPlayer!!.setOnPreparedListener { it.start() }
        } catch (e: Exception) {
            // A failed setup frees the player, but the vibration below still starts.
            releaseMediaPlayer()
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Pattern values alternate wait and buzz: wait 0, buzz 500 ms, wait 500, buzz 500;
            // repeat index 2 then loops wait 500 and buzz 500 until cancel is called.
            val vibrationEffect = VibrationEffect.createWaveform(longArrayOf(0, 500, 500, 500), 2)
            vibrator!!.vibrate(vibrationEffect)
        } else vibrator!!.vibrate(longArrayOf(0, 500, 500, 500), 2)

        return START_NOT_STICKY
    }

    /**
     * Sends a local broadcast announcing that this [Service] was stopped.
     */
    private fun sendLocalBroadcast() {
        // Receivers must register for this exact action, which is built from the package name.
        val i = Intent("$packageName.TimeUpService_Stopped")
        LocalBroadcastManager.getInstance(this).sendBroadcast(i)
    }
}
