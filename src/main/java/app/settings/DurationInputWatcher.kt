/*
 * Checks the break-duration field as it is edited. Any value above 60 disables the dialog's
 * positive button and shows an error. An empty field, or 0 to 60, re-enables the button and clears
 * the error.
 */
package app.settings

import android.text.Editable
import android.text.TextWatcher
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputLayout

class DurationInputWatcher(private val dialog: AlertDialog, private val layout: TextInputLayout) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable) {
        // The && short-circuits, so empty text never reaches toInt; SaveDurationClickListener
        // saves 30 for empty text.
        if (s.toString().isNotEmpty() && s.toString().toInt() > 60) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
            layout.isErrorEnabled = true
            layout.error = "Cannot be more than 60 Seconds.."
        } else {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
            layout.isErrorEnabled = false
        }
    }

}
