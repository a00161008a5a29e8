package app.exitdialog

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import unnamed.RateDialogListener

/**
 * Counts launches and asks for a rating every [LAUNCHES] launches until "neverRate" is stored.
 */
class RateDialogThreshold(private val activity: Activity) {

    fun configureAndCreate(accentColor: Int) {
        val config = ActivityConfig(activity)
        config.prefs = activity.getSharedPreferences("rateThreshold", Context.MODE_PRIVATE)
        val prefs = config.prefs!!
        if (prefs.getBoolean("neverRate", false)) return
        val launches = prefs.getInt("launches", 0) + 1
        prefs.edit().putInt("launches", launches % LAUNCHES).apply()
        if (launches < LAUNCHES) return

        val dialog = AlertDialog.Builder(activity)
            .setTitle("Enjoying Focus?")
            .setMessage("Please take a moment to rate it.")
            .setCancelable(false)
            .setPositiveButton("Rate", RateDialogListener(0, config))
            .setNegativeButton("Never", RateDialogListener(1, config))
            .setNeutralButton("Later", DismissListener)
            .show()
        for (button in intArrayOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL))
            dialog.getButton(button).setTextColor(accentColor)
    }

    companion object {
        const val LAUNCHES = 5
    }
}
