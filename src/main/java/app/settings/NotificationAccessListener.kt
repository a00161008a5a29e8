/*
 * Allows the notification-dismiss preference to be switched on only while the app holds
 * notification listener access.
 */
package app.settings

import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationManagerCompat
import androidx.preference.Preference
import app.settings.SettingsFragment.Companion.getTabActivity

class NotificationAccessListener(val host: SettingsFragment): Preference.OnPreferenceChangeListener {
    /**
     * This runs before the new value is stored, so isChecked still holds the old state and
     * unchecked means the user is switching it on. Without access, a dialog offers the system
     * settings screen and returning false rejects the change; otherwise returning true lets it
     * through.
     */
    override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
        if (!host.dismissNotificationPreference?.isChecked!! && !NotificationManagerCompat.getEnabledListenerPackages(getTabActivity(host)).contains(getTabActivity(host).packageName)) {
            val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                // ACTION_NOTIFICATION_LISTENER_SETTINGS is unlocked on L_MR1
                Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
            } else {
                Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")
            }
            val builder: AlertDialog.Builder = AlertDialog.Builder(getTabActivity(host))
            builder.setCancelable(false)
            builder.setMessage("Notification Access Permission is needed to automatically Dismiss any incoming Notification to reduce disturbances!\nPlease select 'Focus' App & Enable Permission on the Next Screen")
                .setPositiveButton("Grant Permission") { dialog, which ->
                    dialog.dismiss()
                    // Launched from the host fragment, so the result is delivered back to
                    // SettingsFragment.
                    host.startActivityForResult(intent, 111)
                }
                .setNegativeButton("Cancel", null)
            builder.show()
            return false
        } else return true
    }
}
