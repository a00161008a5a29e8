/*
 * Closes the welcome dialog and, if its host activity is still alive, shows the first-run settings
 * prompt tied to that host's view pager.
 */
package app.welcome

import android.content.DialogInterface
import androidx.viewpager.widget.ViewPager
import com.brarelix.focus.R
import com.brarelix.focus.activities.TabActivity

class DismissListener(val welcome: WelcomeDialog) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        // Check if first setup
        val host = welcome.activity
        // The host must be a TabActivity; the cast throws otherwise.
        if (welcome.isActivityAlive(host as TabActivity)) {
            val pager = welcome.activity.findViewById<ViewPager>(R.id.viewPager)
            welcome.showFirstRunDialog(welcome.activity, pager)
        }
    }
}
