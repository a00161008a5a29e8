/*
 * Dismisses the clicked dialog; the private constructor makes the companion instance the only one.
 */
package app.settings

import android.content.DialogInterface

class DismissDialogListener private constructor() : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    companion object {
        val instance = DismissDialogListener()
    }
}
