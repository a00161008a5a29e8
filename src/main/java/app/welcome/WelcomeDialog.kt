/*
 * Shows a one-time, non-cancelable settings prompt whose only button moves the given pager to its
 * second page and records that the prompt was accepted, so later calls show nothing. A liveness
 * check lets callers avoid showing dialogs on an activity that is going away.
 */
package app.welcome

import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Build
import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager
import app.ui.ThemedActivity
import com.brarelix.focus.activities.TabActivity

class WelcomeDialog(val activity: ThemedActivity) {
    
    /**
     *  @param activity The calling Activity
     *  @return true if the calling activity is valid, false if it is finishing (below API 17)
     *  or both destroyed and finishing (API 17 and above)
     */
    fun isActivityAlive(activity: TabActivity?): Boolean {
        var isValid = activity != null
        // A null argument reaches the !! on either branch and throws rather than returning false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
            isValid = !activity!!.isFinishing
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            // On API 17 and above this replaces the null check, so an activity that is finishing
            // but not yet destroyed still counts as alive.
            isValid = !(activity!!.isDestroyed && activity.isFinishing)
        
        return isValid
    }

    fun showFirstRunDialog(context: Context, pager: ViewPager) {
        val preferences = context.getSharedPreferences("alertSettings", Context.MODE_PRIVATE)
        // The default is false, so the prompt keeps appearing until the button writes true.
        val isNeeded = preferences.getBoolean("alertSettings", false)

        if (!isNeeded) {
            val builder = AlertDialog.Builder(context)
            builder.setMessage("Please Configure 'Settings' as per your needs before using the App for the first time :)")
            builder.setCancelable(false)
            val listener = PagerOnClickListener(pager, preferences)
            builder.setPositiveButton("Yepp", listener)

            val dialog = builder.create()
            dialog.show()
        }
    }
    
    class PagerOnClickListener(
        val pager: ViewPager,
        val preferences: SharedPreferences
    ) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            // Index 1 is the second page; the flag is written only here, so only a button press
            // marks the prompt as seen.
            pager.currentItem = 1
            preferences.edit().putBoolean("alertSettings", true).apply()
            dialog.dismiss()
        }
    }
}
