/*
 * Asks for a rating through a three-button dialog. Also holds the two helpers that both launch
 * dialogs share: isLaunchToAsk counts launches in the preferences it is given, and tintButtons
 * colours the buttons of a shown dialog. Each dialog keeps its own preferences file, so the two
 * counters never affect each other.
 */
package app.exitdialog

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import androidx.appcompat.app.AlertDialog

/**
 * Counts launches and asks for a rating every [LAUNCHES] launches until "neverRate" is stored.
 */
class RateDialogThreshold(private val activity: Activity) {

    fun configureAndCreate(accentColor: Int) {
        val config = ActivityConfig(activity)
        config.prefs = activity.getSharedPreferences("rateThreshold", Context.MODE_PRIVATE)
        if (!config.prefs!!.isLaunchToAsk("neverRate", LAUNCHES)) return

        val dialog = AlertDialog.Builder(activity)
            .setTitle("Enjoying Focus?")
            .setMessage("Please take a moment to rate it.")
            .setCancelable(false)
            .setPositiveButton("Rate", RateDialogListener(0, config))
            .setNegativeButton("Never", RateDialogListener(1, config))
            .setNeutralButton("Later", DismissListener)
            .show()
        dialog.tintButtons(accentColor)
    }

    companion object {
        const val LAUNCHES = 5
    }
}

/** Counts a launch: true every [launches]th launch, until [neverKey] is stored. */
internal fun SharedPreferences.isLaunchToAsk(neverKey: String, launches: Int): Boolean {
    if (getBoolean(neverKey, false)) return false
    // With 5 launches the stored value runs 0, 1, 2, 3, 4. The fifth call reads 4, counts 5,
    // stores 0 and returns true, so the next cycle starts over.
    val count = getInt("launches", 0) + 1
    edit().putInt("launches", count % launches).apply()
    return count >= launches
}

internal fun AlertDialog.tintButtons(color: Int) {
    // Runs after show(), because the buttons exist only once the dialog is created; a null from
    // getButton is skipped.
    for (button in intArrayOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL))
        getButton(button)?.setTextColor(color)
}
