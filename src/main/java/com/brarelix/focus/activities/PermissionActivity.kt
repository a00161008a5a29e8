/*
 * Gates entry to TabActivity on the overlay permission and, on API 26 and above, on
 * notification-listener access. onCreate shows a grant button for each permission that applies,
 * and PermissionClickListener opens the matching system settings screen with
 * startActivityForResult. When that screen returns, onActivityResult waits 1.5 s, re-reads the
 * grants through hasOverlayPermission and hasNotificationPermission, and then either opens
 * TabActivity and finishes or hides the progress view and shows a snackbar. The listener writes
 * its chosen settings intent into the activity's overlayIntent field and reads the activity's
 * request codes directly, so the two classes share that state.
 */
package com.brarelix.focus.activities

import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationManagerCompat
import app.ui.PermissionUpdater
import app.ui.ThemedActivity
import com.google.android.material.snackbar.Snackbar
import com.brarelix.focus.R
import kotlinx.android.synthetic.main.activity_permission.*

private const val PERMISSION_OVERLAY_CLICK_MODE = 0
/**
 * The two click modes are file-level so the nested PermissionClickListener can match on them in
 * its when branches.
 */
private const val PERMISSION_NOTIFICATION_LISTN_CLK_MODE = 1

class PermissionActivity : ThemedActivity() {

    /**
     * Request codes tie each settings screen to onActivityResult; overlay and notification results
     * take the delayed re-check path, while the ads code jumps straight to TabActivity.
     */
    private val PERMISSION_OVERLAY_REQUEST_CODE = 102
    private val PERMISSION_ADS_REQUEST_CODE = 104
    private val PERMISSION_NOTIFICATION_LISTENER_REQUEST_CODE = 103
    /**
     * Holds the last overlay settings intent built by PermissionClickListener; it is replaced on
     * every overlay click.
     */
    var overlayIntent: Intent? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_permission)
        progress.setProgressBarColor(getAccentColor())
        overlay_button.setBackgroundColor(getAccentColor())
        notif_button.setBackgroundColor(getAccentColor())
        // The first PermissionUpdater run is posted 2 s after creation; onActivityResult posts it
        // again after each settings screen returns.
        Handler().postDelayed(PermissionUpdater(this), 2000)
        // Below API 23 hasOverlayPermission returns true, so the overlay button is hidden there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            overlay_button.visibility = View.VISIBLE
            overlay_button.setOnClickListener(PermissionClickListener(PERMISSION_OVERLAY_CLICK_MODE, this))
        } else {
            overlay_button.visibility = View.GONE
        }

        // The notification panel is shown only on API 26 and above, and only while this package is
        // missing from the enabled listener packages; otherwise it keeps the visibility the layout
        // gives it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!NotificationManagerCompat.getEnabledListenerPackages(this).contains(this.packageName)) {
                notif_panel.visibility = View.VISIBLE
                notif_button.setOnClickListener(PermissionClickListener(PERMISSION_NOTIFICATION_LISTN_CLK_MODE,
                    this))
            }
        }
    }

    /**
     * resultCode is not consulted; whether the user granted anything is re-read from the system,
     * because the settings screens are judged only by the permission state they leave behind.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == PERMISSION_ADS_REQUEST_CODE) {
            startActivity(Intent(this, TabActivity::class.java))
            finish()
        }
        if (requestCode == PERMISSION_OVERLAY_REQUEST_CODE || requestCode == PERMISSION_NOTIFICATION_LISTENER_REQUEST_CODE) {
            progress.visibility = View.VISIBLE
            Handler().postDelayed(PermissionUpdater(this), 2000)
            // The check runs 1500 ms after the result, before the 2000 ms PermissionUpdater post
            // above; for example, a result at time 0 is checked at 1.5 s and the updater runs at 2
            // s.
            Handler().postDelayed({
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // On API 26 and above both grants are required; the else branch below needs
                    // only the overlay grant.
                    if (hasOverlayPermission() && hasNotificationPermission()) {
                        progress.visibility = View.GONE
                        startActivity(Intent(this, TabActivity::class.java))
                        finish()
                    } else {
                        // The snackbar is shown only while the progress view is still visible, and
                        // the view is hidden before showing it, so one pending check produces at
                        // most one snackbar.
                        if (progress.visibility == View.VISIBLE) {
                            progress.visibility = View.GONE
                            // container!! throws if the layout view is absent.
                            val snackbar = Snackbar.make(container!!, getString(R.string.grant_all_permissions), Snackbar.LENGTH_SHORT)
                            val textView = snackbar.view.findViewById<TextView>(R.id.snackbar_text)
                            textView.typeface = Typeface.SERIF
                            textView.gravity = Gravity.CENTER
                            snackbar.view.setBackgroundColor(this.getAccentColor())
                            snackbar.show()
                        }
                    }
                } else {
                    if (hasOverlayPermission()) {
                        progress.visibility = View.GONE
                        startActivity(Intent(this, TabActivity::class.java))
                        finish()
                    } else {
                        if (progress.visibility == View.VISIBLE) {
                            progress.visibility = View.GONE
                            val snackbar = Snackbar.make(container!!, getString(R.string.grant_overlay_permission), Snackbar.LENGTH_SHORT)
                            val textView = snackbar.view.findViewById<TextView>(R.id.snackbar_text)
                            textView.typeface = Typeface.SERIF
                            textView.gravity = Gravity.CENTER
                            snackbar.view.setBackgroundColor(this.getAccentColor())
                            snackbar.show()
                        }
                    }
                }
            }, 1500)
        }
        // The superclass call comes last, after any startActivity or finish above has already been
        // issued.
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun hasOverlayPermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Settings.canDrawOverlays(this)
        } else {
            true
        }
    }

    /**
     * True only when this package is listed among the enabled notification listeners; unlike
     * hasOverlayPermission, it has no API-level shortcut.
     */
    private fun hasNotificationPermission(): Boolean =
        NotificationManagerCompat.getEnabledListenerPackages(this).contains(this.packageName)

    /**
     * Exposes the private permission checks to code outside the activity that holds a
     * PermissionActivity reference.
     */
    companion object {
        fun checkOverlayPermission(activity: PermissionActivity) = activity.hasOverlayPermission()

        fun checkNotificationPermission(activity: PermissionActivity) = activity.hasNotificationPermission()
    }

    /**
     * Holds a strong reference to the activity, so each instance lives as long as the button it is
     * attached to.
     */
    class PermissionClickListener(private val mode: Int, private val activity: PermissionActivity) : View.OnClickListener {

        override fun onClick(v: View?) {
            when (mode) {
                // Tries the package-scoped overlay screen first, then the generic overlay screen,
                // and shows a dialog only if neither intent resolves to an activity.
                PERMISSION_OVERLAY_CLICK_MODE -> {
                    activity.overlayIntent = Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:${activity.packageName}"))
                    if (activity.overlayIntent?.resolveActivity(activity.packageManager) != null) {
                        activity.startActivityForResult(activity.overlayIntent, activity.PERMISSION_OVERLAY_REQUEST_CODE)
                    } else {
                        activity.overlayIntent = Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION")
                        if (activity.overlayIntent?.resolveActivity(activity.packageManager) != null) {
                            activity.startActivityForResult(activity.overlayIntent, activity.PERMISSION_OVERLAY_REQUEST_CODE)
                        } else {
                            Log.d("Focus", "Overlay Permission Screen not found..")
                            AlertDialog.Builder(activity)
                                .setMessage(activity.getString(R.string.overlay_permission_screen_not_found))
                                .setPositiveButton("Okay", null)
                                .show()
                        }
                    }
                }
                // The result comes back to onActivityResult with the notification-listener request
                // code, which triggers the same delayed re-check as the overlay flow.
                PERMISSION_NOTIFICATION_LISTN_CLK_MODE -> {
                    val intent = Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")
                    activity.startActivityForResult(intent, activity.PERMISSION_NOTIFICATION_LISTENER_REQUEST_CODE)
                }
            }
        }
    }

}
