/*
 * Stand-in for the device's part of a run in Robolectric: its launcher, and the system settings
 * screens that give the overlay and notification-access grants when the app asks for them.
 */
package com.brarelix.focus

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.Settings
import com.brarelix.focus.services.GlobalNotificationListener
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSettings

object Device {
    private val settingsScreens = listOf(
        "android.settings.action.MANAGE_OVERLAY_PERMISSION",
        "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
        Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS
    )

    /** A fresh device: its settings app answers the app's requests; nothing is granted yet. */
    fun boot(app: Application) {
        for (action in settingsScreens) {
            val info = ResolveInfo().apply {
                activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "Settings" }
            }
            shadowOf(app.packageManager).addResolveInfoForIntent(Intent(action), info)
            shadowOf(app.packageManager).addResolveInfoForIntent(Intent(action, Uri.parse("package:${app.packageName}")), info)
        }
        grantOverlay(false)
        grantNotificationAccess(app, false)
    }

    /** Starts the manifest's launcher activity, as the launcher does. */
    fun launch(app: Application): ActivityController<Activity> = start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

    /** Starts the activity that an intent names. */
    @Suppress("UNCHECKED_CAST")
    fun start(intent: Intent): ActivityController<Activity> =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()

    fun grantOverlay(granted: Boolean) = ShadowSettings.setCanDrawOverlays(granted)

    fun grantNotificationAccess(app: Application, granted: Boolean) {
        val listener = ComponentName(app, GlobalNotificationListener::class.java).flattenToString()
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", if (granted) listener else "")
    }

    /**
     * The settings screen that the activity opened last: the user allows what it asks for, and
     * comes back. Returns whether there was one.
     */
    fun allowAndReturn(activity: Activity): Boolean {
        val request = shadowOf(activity).nextStartedActivityForResult ?: return false
        when (request.intent.action) {
            "android.settings.action.MANAGE_OVERLAY_PERMISSION" -> grantOverlay(true)
            "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS" -> grantNotificationAccess(activity.application, true)
            Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS ->
                shadowOf(activity.getSystemService(NotificationManager::class.java)).setNotificationPolicyAccessGranted(true)
        }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        return true
    }
}
