/*
 * Starts the CheckView's check() half a second after the dialog appears.
 */
package app.ui

import android.content.DialogInterface
import android.os.Handler
import com.brarelix.focus.utils.ui.CheckView

class RewardedDialogShowListener(val checkView: CheckView) : DialogInterface.OnShowListener {
    override fun onShow(dialog: DialogInterface) {
        Handler().postDelayed({ checkView.check() }, 500)
    }
}
