/*
 * Dialog button listener whose only action is to dismiss the clicked dialog.
 */
package app.exitdialog

import android.content.DialogInterface

object CancelListener : DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        dialogInterface.dismiss()
    }
}
