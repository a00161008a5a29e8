/*
 * Restarts the focus timer after a boot-type broadcast by copying a saved time count and remaining
 * time from the "bootStart" preferences into the "timing" preferences. It then starts
 * ProgressOverlay as a foreground service with a BOOT_START action. Nothing happens when either
 * saved value is zero or when TimerOverlayService reports the lock as already on. The "timing"
 * values are written before the service is started.
 */
package com.brarelix.focus.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import app.focus.timer.service.TimerOverlayService
import com.brarelix.focus.services.local.screens.ProgressOverlay

/**
 * Restarts the timer overlay after the device has booted,
 * using the time count and remaining time saved before shutdown.
 * */
class PowerOnReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent?) {
    if (intent != null) {
      // Accepts the standard boot-completed, locked-boot and reboot actions, plus two vendor
      // quick-boot actions; any other action is ignored.
      if (intent.action == Intent.ACTION_BOOT_COMPLETED
          || intent.action == Intent.ACTION_LOCKED_BOOT_COMPLETED
          || intent.action == Intent.ACTION_REBOOT
          || intent.action == "android.intent.action.QUICKBOOT_POWERON"
          || intent.action == "com.htc.intent.action.QUICKBOOT_POWERON"
      ) {
        // Both reads default to zero when nothing was saved, so a missing entry leads to the early
        // return below.
        val timeCount = context.getSharedPreferences(
          "bootStart",
          Context.MODE_PRIVATE
        )
          .getInt("timeCount", 0)
        val remainingTime = context.getSharedPreferences(
          "bootStart",
          Context.MODE_PRIVATE
        )
          .getLong("remainingTime", 0L)

        // Nothing to resume without a saved time count and remaining time
        if (timeCount == 0 || remainingTime == 0L
          || TimerOverlayService.isLockOn()
        ) return

        context.getSharedPreferences("timing", Context.MODE_PRIVATE)
          .edit {
            putInt("time", timeCount)
            putLong("remainingTime", remainingTime)
            // Marks the copied values as coming from this receiver rather than from a normal
            // start.
            putBoolean("from_receiver", true)
          }

        val restart = Intent(context, ProgressOverlay::class.java)
            .setAction("${context.packageName}.BOOT_START")
        // Below Android O, ContextCompat falls back to a plain startService call.
        ContextCompat.startForegroundService(context, restart)
      }
    }
  }
}
