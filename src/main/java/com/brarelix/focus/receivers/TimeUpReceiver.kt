/*
 * Handles two kinds of broadcast. An action ending in ".YOU_HAD_NOTIFICATIONS" posts a
 * high-priority notification that opens NotificationListActivity. Every other broadcast, including
 * a null intent, opens TimeUpActivity in a new task. The notification is tinted with a color
 * stored in preferences, falling back to colorAccent. On Android O and later it is posted on
 * channel "6984", which is created just before posting.
 */
package com.brarelix.focus.receivers

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.brarelix.focus.R
import com.brarelix.focus.activities.NotificationListActivity
import com.brarelix.focus.activities.TimeUpActivity

class TimeUpReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent?) {
    // With a null intent the ?. call yields null, which never equals the action, so the else
    // branch opens TimeUpActivity.
    if (intent?.action == "${context.packageName}.YOU_HAD_NOTIFICATIONS") {

      val colorPrimary = context.getSharedPreferences(
        "colorPrimary",
        Context.MODE_PRIVATE
      )
        .getInt(
          "colorPrimary",
          ContextCompat.getColor(context, R.color.colorAccent)
        )

      val notificationManager = NotificationManagerCompat.from(context)
      // Request code 9999 with FLAG_UPDATE_CURRENT makes later broadcasts reuse and update the
      // same PendingIntent instead of adding another.
      val pendingIntent = PendingIntent.getActivity(
        context,
        9999,
        Intent(context, NotificationListActivity::class.java)
          .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_UPDATE_CURRENT
      )

      // This channel id must match the channel created below; below Android O the id is ignored.
      val builder = NotificationCompat.Builder(context, "6984")
        .setContentTitle(context.resources.getString(R.string.app_name))
        .setContentText("You had Notifications from some Apps.")
        .setContentIntent(pendingIntent)
        .setAutoCancel(true)
        .setSmallIcon(R.drawable.notif)
        .setPriority(NotificationCompat.PRIORITY_MAX)
        .setDefaults(Notification.DEFAULT_ALL)
        .setColor(colorPrimary)
      builder.build()

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val channel = NotificationChannel(
          "6984",
          "Focus - Notifications",
          NotificationManager.IMPORTANCE_HIGH
        )
        // Light, color and vibration settings take effect only when the channel is first created;
        // a channel that already exists keeps its earlier settings.
        channel.enableLights(true)
        channel.lightColor = Color.RED
        channel.enableVibration(false)
        notificationManager.createNotificationChannel(channel)
      }

      // The fixed id 6984 makes each new post replace the previous one instead of stacking.
      notificationManager.notify(6984, builder.build())
    } else context.startActivity(
      Intent(context, TimeUpActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )
  }
}
