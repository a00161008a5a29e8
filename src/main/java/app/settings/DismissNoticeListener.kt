/*
 * Marks the lock notice as seen by writing "isShown" true, which SettingsFragment.onResume checks,
 * then closes the dialog.
 */
package app.settings

import android.content.DialogInterface
import android.content.SharedPreferences

class DismissNoticeListener(private val preferences: SharedPreferences) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        preferences.edit().putBoolean("isShown", true).apply()
        dialog.dismiss()
    }
}
