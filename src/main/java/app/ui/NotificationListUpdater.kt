/*
 * Runnable that replaces the loading spinner with the notification list once loading has finished.
 * It then shows either the info text or the no-history message, depending on whether the adapter
 * holds any entries.
 */
package app.ui

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brarelix.focus.R
import com.brarelix.focus.activities.NotificationListActivity
import com.brarelix.focus.utils.ui.CircularProgressBar

class NotificationListUpdater(val activity: NotificationListActivity) : Runnable {
    override fun run() {
        activity.findCachedView<CircularProgressBar>(R.id.wait).visibility = View.GONE
        // The !! throws if the layout has no recyclerView.
        activity.findCachedView<RecyclerView?>(R.id.recyclerView)!!.adapter = NotificationListActivity.getAdapter(activity)

        // Exactly one of info and no_history ends up visible: a count of 0 shows no_history, and
        // any other count shows info.
        if (NotificationListActivity.getAdapter(activity).getCount() == 0) {
            activity.findCachedView<TextView>(R.id.info).visibility = View.GONE
            activity.findCachedView<TextView>(R.id.no_history).visibility = View.VISIBLE
        } else {
            activity.findCachedView<TextView>(R.id.no_history).visibility = View.GONE
            activity.findCachedView<TextView>(R.id.info).visibility = View.VISIBLE
        }
    }
}
