/*
 * Stateless dialog button listener that just closes the dialog it belongs to.
 */
package app.exitdialog

import android.content.DialogInterface

object DismissListener : DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        dialogInterface.dismiss()
    }
}
