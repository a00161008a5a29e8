/*
 * Stores the entered seconds as an int under the preference's key, falling back to 30 for empty
 * input, then dismisses the dialog.
 */
package app.settings

import android.content.SharedPreferences
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference

class SaveDurationClickListener(private val input: EditText, private val preferences: SharedPreferences, private val preference: Preference, private val dialog: AlertDialog) : View.OnClickListener {

    override fun onClick(v: View) {
        val count = if (input.text.toString() != "") input.text.toString()
            .toInt() else 30
        val edit = preferences.edit()
        // Using preference.key stores the value under whatever key that preference reads.
        edit.putInt(preference.key, count).apply()
        dialog.dismiss()
    }
}
