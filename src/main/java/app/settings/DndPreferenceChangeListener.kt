/*
 * Guards the silent-mode checkbox. Turning it on from unchecked on API 23 or later, without
 * notification policy access, is vetoed by returning false, and a dialog is shown instead. If the
 * system can resolve the policy-access settings screen, the dialog's button opens it with request
 * code 1010. SettingsFragment.onActivityResult then sets the checkbox from the granted state. If
 * the screen cannot be resolved, the dialog only explains the situation and dismisses. Every other
 * change, including unchecking, is allowed.
 */
package app.settings

import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference

class DndPreferenceChangeListener(private val fragment: SettingsFragment) : Preference.OnPreferenceChangeListener {

    override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
        val notificationManager = SettingsFragment.getTabActivity(fragment).getSystemService(
            Context.NOTIFICATION_SERVICE
        ) as NotificationManager
        val intentDND = Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
        // resolveActivity returns null when no installed activity handles the intent, and that
        // null chooses between the two dialog branches.
        val resolveInfo = intentDND.resolveActivity(SettingsFragment.getTabActivity(fragment).packageManager)
        // During onPreferenceChange the checkbox still holds its old value, so !isChecked means
        // the user is switching silent mode on.
        if (!fragment.notificationPreference!!.isChecked && resolveInfo != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !notificationManager.isNotificationPolicyAccessGranted) {
            val dialog = AlertDialog.Builder(SettingsFragment.getTabActivity(fragment))
            dialog.setMessage("DND Permission is required to enable Silent Mode automatically. \nPlease Allow the Permission on the Next Screen.")
            val listener = { dialog: DialogInterface, which: Int ->
                fragment.startActivityForResult(intentDND, 1010)
                dialog.dismiss()
            }
            dialog.setPositiveButton("Okay", listener)
            val alert = dialog.create()
            alert.show()
            // Returning false leaves the box unchecked; only the later 1010 result in
            // SettingsFragment may check it.
            return false
        } else if (!fragment.notificationPreference!!.isChecked && resolveInfo == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !notificationManager.isNotificationPolicyAccessGranted) {
            val dialog = AlertDialog.Builder(SettingsFragment.getTabActivity(fragment))
            dialog.setMessage("It seems like your Phone is using something like MIUI or ColorOS ROM (Custom / Non Stock ROM), \nMIUI, ColorOS or other Non Stock based Roms usually change Settings & therefore we are unable to find the DND Permission Screen! \n\nPlease send us a Mail with more info. or you can still Turn Silent Mode Manually! \n\nThanks! :)")
            dialog.setPositiveButton("Okay", DismissListener.instance)
            val alert = dialog.create()
            alert.show()
            return false
        }
        return true
    }

    /**
     * Behaves like DismissDialogListener: it only dismisses, through one shared instance.
     */
    class DismissListener private constructor() : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }

        companion object {
            val instance = DismissListener()
        }
    }
}
