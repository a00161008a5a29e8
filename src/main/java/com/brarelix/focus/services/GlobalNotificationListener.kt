/*
 * Hides notifications while TimerOverlayService reports the lock as on. A local
 * "remove_all_notifications" broadcast, registered in onCreate and unregistered in onDestroy,
 * clears all notifications. On a first call it also snoozes the app's own notifications and those
 * that cannot be dismissed, remembering their packages in pendingPackages. When "dismiss_notifs"
 * is set and the listener is connected, each clearable post is passed to recordNotifiedApp and
 * then cancelled. On Android O and later, posts from this app, from "android" or from remembered
 * packages are snoozed for the time left.
 */
package com.brarelix.focus.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.text.TextUtils
import android.util.Log
import androidx.core.content.edit
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import app.notifications.NotificationList
import app.focus.timer.service.TimerOverlayService

class GlobalNotificationListener : NotificationListenerService() {

  /**
   * Assigned in onCreate; onDestroy relies on it being set.
   */
  lateinit var localBroadcastManager: LocalBroadcastManager
  /**
   * The same instance is registered and unregistered, so unregistering matches the registration.
   */
  val removeAllReceiver = RemoveAllNotificationsReceiver()
  /**
   * Stays null until the first remove-all broadcast or until an own or system post is snoozed.
   */
  var pendingPackages: ArrayList<String>? = null
  /**
   * Set by the connect and disconnect callbacks; cancel calls in the post handlers are made only
   * while it is true.
   */
  var connected = false

  inner class RemoveAllNotificationsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {

      cancelAllNotifications()

      // A missing extra counts as a first call.
      val isFirst = intent.getBooleanExtra("isFirst", true)
      // Adds 5000 ms to the lock length or the time left; for example, a lock length of 60000 ms
      // gives a 65000 ms snooze.
      val snoozeTime = when (isFirst) {
        true -> TimerOverlayService.getLockLength() + 5000
        false -> TimerOverlayService.getTimeLeft() + 5000
      }

      // Only a first call resets the list, dropping packages gathered earlier.
      if (isFirst) pendingPackages = ArrayList()
      // snoozeNotification needs API 26.
      if (isFirst && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        for (sbn in activeNotifications) {
          // The app's own notifications are snoozed, and any exception is swallowed so the loop
          // goes on.
          if (sbn.packageName == packageName)
            try {
              snoozeNotification(sbn.key, snoozeTime)
            } catch (ignored: Exception) {
            }

          if (sbn.packageName != packageName) {
            // Other packages are snoozed only for system, ongoing or non-clearable notifications,
            // which clearing all may leave; a package is added again for each such notification.
            when (sbn.packageName == "android" || sbn.isOngoing || !sbn.isClearable) {
              true -> {
                pendingPackages!!.add(sbn.packageName)
                snoozeNotification(sbn.key, snoozeTime)
              }
              false -> {}
            }
          }
        }
      }
    }

  }

  override fun onCreate() {
    super.onCreate()
    val filter = IntentFilter()
    filter.addAction("$packageName.remove_all_notifications")
    localBroadcastManager = LocalBroadcastManager.getInstance(this)
    localBroadcastManager.registerReceiver(removeAllReceiver, filter)
  }

  override fun onDestroy() {
    super.onDestroy()
    localBroadcastManager.unregisterReceiver(removeAllReceiver)
  }

  override fun onListenerConnected() {
    super.onListenerConnected()
    connected = true
  }

  override fun onListenerDisconnected() {
    super.onListenerDisconnected()
    connected = false
  }

  /**
   * On API 21 and later the platform delivers posts here; since super is not called, the
   * one-argument overload below handles posts only when reached otherwise.
   */
  override fun onNotificationPosted(
    sbn: StatusBarNotification,
    rankingMap: NotificationListenerService.RankingMap
  ) {
    val lockOn = TimerOverlayService.isLockOn()
    val dismissNotifs = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("dismiss_notifs", false)

    if (lockOn && dismissNotifs) {
      if (connected && sbn.isClearable) {
        val pkgName = sbn.packageName

        recordNotifiedApp(pkgName)

        // Before Lollipop a notification is cancelled by package, tag and id; from Lollipop on, by
        // its key.
        if (Build.VERSION.SDK_INT in Build.VERSION_CODES.JELLY_BEAN_MR2 until Build.VERSION_CODES.LOLLIPOP)
          cancelNotification(sbn.packageName, sbn.tag, sbn.id)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
          cancelNotification(sbn.key)
      }
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Runs regardless of "dismiss_notifs"; for example, 30000 ms left gives a 31000 ms snooze,
      // and each package is listed once.
      if (lockOn && (sbn.packageName == packageName || sbn.packageName == "android")) {
        snoozeNotification(
          sbn.key,
          TimerOverlayService.getTimeLeft() + 1000
        )

        // A new list is made only when there is none; a listed package is not added twice.
        if (pendingPackages == null) pendingPackages = ArrayList()
        if (!pendingPackages!!.contains(sbn.packageName)) pendingPackages!!.add(sbn.packageName)
      }

      if (lockOn && dismissNotifs) {
        if (sbn.packageName == packageName) snoozeNotification(
          sbn.key,
          TimerOverlayService.getTimeLeft()
        )

        // A null list makes the ?. call do nothing; a post from any remembered package is snoozed
        // for exactly the time left.
        pendingPackages?.forEach {
          if (it == sbn.packageName) snoozeNotification(
            sbn.key,
            TimerOverlayService.getTimeLeft()
          )
        }
      }
    }
  }

  override fun onNotificationRemoved(sbn: StatusBarNotification?) {
    Log.d("Focus", "onNotificationRemoved: ${sbn?.packageName}")
  }

  /**
   * Same dismissal steps as the two-argument overload, without any snoozing.
   */
  override fun onNotificationPosted(sbn: StatusBarNotification) {
    val lockOn = TimerOverlayService.isLockOn()
    val dismissNotifs = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("dismiss_notifs", false)

    if (lockOn && dismissNotifs) {
      if (connected && sbn.isClearable) {
        val pkgName = sbn.packageName

        recordNotifiedApp(pkgName)

        if (Build.VERSION.SDK_INT in Build.VERSION_CODES.JELLY_BEAN_MR2 until Build.VERSION_CODES.LOLLIPOP)
          cancelNotification(sbn.packageName, sbn.tag, sbn.id)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
          cancelNotification(sbn.key)
      }
    }
  }

  fun recordNotifiedApp(packageName: String) {
    // The app's own package is skipped; every other package raises the count, even when its label
    // cannot be found.
    if (packageName != this@GlobalNotificationListener.packageName) {
      val notifCountPrefs = getSharedPreferences("notificationCount", MODE_PRIVATE)
      val notifCount = notifCountPrefs.getInt("count", 0)

      notifCountPrefs.edit { putInt("count", notifCount + 1) }

      var appName = ""

      try {
        appName = packageManager.getApplicationLabel(
          packageManager.getApplicationInfo(
            packageName,
            PackageManager.GET_META_DATA
          )
        ) as String
      } catch (e: Exception) {
      }


      Log.d("App Name", "$appName $packageName")
      if (appName.isNotEmpty()) {
        // System entries are only logged, never listed.
        if (packageName == "android" || appName == "Android System") {
          Log.d("App Name", "$packageName true")
        } else {
          val notifs = getSharedPreferences("notifList", MODE_PRIVATE)
          // The list is read through NotificationList, extended in place and written back whole,
          // replacing the stored string.
          val setNotifs = NotificationList(this).getNotifications().apply {
            if (!contains(packageName)) add(packageName)
          }
          // Each package is kept once, in the order it first notified.
          notifs.edit { putString("notif_list", TextUtils.join("\u201a\u2017\u201a", setNotifs.toTypedArray())) }
        }
      }
    }
  }
}
