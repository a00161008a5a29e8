/*
 * Writes the typed count as an int under the preference's own key, or 5 when the field is empty,
 * then dismisses the dialog.
 */
package app.settings

import android.content.SharedPreferences
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference

class SaveCountClickListener(private val input: EditText, private val preferences: SharedPreferences, private val preference: Preference, private val dialog: AlertDialog) : View.OnClickListener {

    override fun onClick(v: View) {
        val count = if (input.text.toString() != "") input.text.toString()
            .toInt() else 5
        val edit = preferences.edit()
        // apply() writes asynchronously, so the dialog closes without waiting for the disk write.
        edit.putInt(preference.key, count).apply()
        dialog.dismiss()
    }
}
