/*
 * Checks a break-count field as it is edited. Values 1 to 5, or an empty field, enable the
 * dialog's positive button and clear the error. A value of 0 or anything above 5 disables the
 * button and shows a specific message.
 */
package app.settings

import android.text.Editable
import android.text.TextWatcher
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputLayout

class CountInputWatcher(private val dialog: AlertDialog, private val layout: TextInputLayout) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable) {
        if (s.toString().isNotEmpty()) {
            // The three checks are independent, and for any non-negative number exactly one
            // applies: 7 hits only this one, 0 only the next, and 3 only the last.
            if (s.toString().toInt() > 5) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
                layout.isErrorEnabled = true
                layout.error = "Cannot be more than 5 times.."
            }
            if (s.toString().toInt() == 0) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
                layout.isErrorEnabled = true
                layout.error = "Cannot be 0, consider using 'No Break Mode' instead."
            }
            if (s.toString().toInt() in 1..5) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
                layout.isErrorEnabled = false
            }
        } else {
            // An empty field is accepted because SaveCountClickListener stores 5 when the text is
            // empty.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
            layout.isErrorEnabled = false
        }
    }

}
