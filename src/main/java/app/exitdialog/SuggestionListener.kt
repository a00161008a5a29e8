/*
 * Click handler that thanks the user and persists neverSuggest=true in the "suggestionsThreshold"
 * preferences, storing that handle on the shared ActivityState. It then opens a Play Store search;
 * if no activity handles the market link, it shows an apology toast instead.
 */
package app.exitdialog

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.Toast

class SuggestionListener(private val state: ActivityState) :
        DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        try {
            Toast.makeText(state.mActivity, "Thank You", Toast.LENGTH_SHORT).show()
            state.prefs = state.mActivity.getSharedPreferences("suggestionsThreshold", Context.MODE_PRIVATE)
            // Saved before the launch, so the flag stays set even when startActivity throws.
            state.prefs!!.edit().putBoolean("neverSuggest", true).apply()
            state.mActivity.startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://search?q=pub:LaZy+GeNiOuZ+InC.")))
            dialogInterface.dismiss()
        } catch (exc: ActivityNotFoundException) {
            Toast.makeText(state.mActivity, "Ehh!, Seems like PlayStore is Disabled or is not Found",
                    Toast.LENGTH_SHORT).show()
            dialogInterface.dismiss()
        }
    }
}
