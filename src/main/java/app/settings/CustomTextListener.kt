/*
 * Shows a non-cancelable dialog for editing a notification title stored under key "val" in the
 * "custom_text" preferences. The field starts with the saved title, or with a default sentence
 * when none is saved. Done checks the text and saves it, while Cancel closes without saving. The
 * Done handler is attached only after the dialog is shown, so a blank entry keeps the dialog open
 * and shows an error.
 */
package app.settings

import android.content.Context
import android.content.SharedPreferences
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import app.settings.SettingsFragment.Companion.getTabActivity
import app.settings.SettingsFragment.Companion.isSettingsDisabled
import com.google.android.material.textfield.TextInputLayout
import com.brarelix.focus.R

class CustomTextListener(val host: SettingsFragment): Preference.OnPreferenceClickListener {
    override fun onPreferenceClick(preference: Preference): Boolean {

        isSettingsDisabled = false
        val customNotificationView: View = View.inflate(getTabActivity(host), R.layout.dialog_edittext_preference,null)
        val editText: EditText = customNotificationView.findViewById<EditText>(R.id.ed_pref)
        val inputLayout: TextInputLayout = customNotificationView.findViewById<TextInputLayout>(R.id.input_layout_name)
        val sharedPreferences: SharedPreferences = getTabActivity(host).getSharedPreferences("custom_text", Context.MODE_PRIVATE)
        val oldNotificationTitle: String? = sharedPreferences.getString("val", "")
        assert(oldNotificationTitle != null)
        // An empty stored value shows the default sentence instead, and the "" default returned
        // when nothing was saved counts as empty.
        if (oldNotificationTitle == "")
            editText.setText("You should Focus on your Work.")
        else
            editText.setText(oldNotificationTitle)
        // Build the Dialog Finally
        val builder = AlertDialog.Builder(getTabActivity(host))
        builder.setTitle("Notification Title")
        builder.setCancelable(false)
        builder.setView(customNotificationView)
        builder.setPositiveButton("Done", null)  // Just so it builds a Positive Button
        builder.setNegativeButton("Cancel", null)
        val dialog = builder.create()
        // getButton returns the button only after show(), so the listener swap below must come
        // after this call; replacing the listener drops the built-in dismiss-on-click.
        dialog.show()

        // Override the Button after it's shown so it doesn't dismiss itself
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Trimming every char up to space makes input such as "   " count as blank, so it
                // is rejected.
                val notificationTitle: String = editText.getText().toString()
                //  CASE:   Set notification title instead of default
                if (notificationTitle.trim { it <= ' ' } == "") {
                    inputLayout.setError("This cannot be set Empty!")
                } else {
                    isSettingsDisabled = true
                    // apply() writes asynchronously, so the dialog closes without waiting for the
                    // disk write.
                    sharedPreferences.edit().putString("val", notificationTitle).apply()
                    if (isSettingsDisabled) {
                        dialog.dismiss()
                        getTabActivity(host).showSnackbar("Done!", false)
                    }
                }
            }
        })
        return true
    }
}
