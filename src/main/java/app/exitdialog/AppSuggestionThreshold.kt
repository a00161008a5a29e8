package app.exitdialog

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog

/**
 * Counts launches and suggests the developer's other apps every [LAUNCHES] launches until
 * "neverSuggest" is stored.
 */
class AppSuggestionThreshold(private val activity: Activity) {

    fun configureAndCreate(accentColor: Int) {
        val state = ActivityState(activity)
        state.prefs = activity.getSharedPreferences("suggestionsThreshold", Context.MODE_PRIVATE)
        val prefs = state.prefs!!
        if (prefs.getBoolean("neverSuggest", false)) return
        val launches = prefs.getInt("launches", 0) + 1
        prefs.edit().putInt("launches", launches % LAUNCHES).apply()
        if (launches < LAUNCHES) return

        val dialog = AlertDialog.Builder(activity)
            .setTitle("More From Me!")
            .setMessage("Have a look at my other apps.")
            .setCancelable(false)
            .setPositiveButton("Show me", SuggestionListener(state))
            .setNegativeButton("Later", CancelListener)
            .show()
        for (button in intArrayOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE))
            dialog.getButton(button).setTextColor(accentColor)
    }

    companion object {
        const val LAUNCHES = 7
    }
}
