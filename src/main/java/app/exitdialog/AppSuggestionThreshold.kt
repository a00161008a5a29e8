/*
 * Shows a non-cancelable dialog pointing to the developer's other apps when the launch counter,
 * kept in its own "suggestionsThreshold" preferences, comes to its turn. The counting comes from
 * isLaunchToAsk and the button colours from tintButtons.
 */
package app.exitdialog

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AlertDialog

/**
 * Counts launches and suggests the developer's other apps every [LAUNCHES] launches until
 * "neverSuggest" is stored.
 */
class AppSuggestionThreshold(private val activity: Activity) {

    fun configureAndCreate(accentColor: Int) {
        val state = ActivityState(activity)
        state.prefs = activity.getSharedPreferences("suggestionsThreshold", Context.MODE_PRIVATE)
        // Each call counts one launch, so calling this more than once per launch brings the turn
        // forward.
        if (!state.prefs!!.isLaunchToAsk("neverSuggest", LAUNCHES)) return

        val dialog = AlertDialog.Builder(activity)
            .setTitle("More From Me!")
            .setMessage("Have a look at my other apps.")
            .setCancelable(false)
            .setPositiveButton("Show me", SuggestionListener(state))
            .setNegativeButton("Later", CancelListener)
            .show()
        dialog.tintButtons(accentColor)
    }

    companion object {
        const val LAUNCHES = 7
    }
}
