package app.focus.main.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.notifications.NotificationList

/**
 * The apps whose notifications were dismissed, one row each, shown by name.
 */
class HistoryAdapter(private val context: Context) : RecyclerView.Adapter<HistoryAdapter.Holder>() {
    /**
     * Read once when the adapter is built; later entries appear only in a new adapter.
     */
    val notifications: ArrayList<String> = NotificationList(context).getNotifications()

    class Holder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * simple_list_item_1's root is a TextView, which the cast on bind relies on; false leaves
     * attaching to the RecyclerView.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder = Holder(
        LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false)
    )

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val packageName = notifications[position]
        // An app removed since it notified has no label any more: its package name is shown.
        (holder.itemView as TextView).text = try {
            context.packageManager.getApplicationLabel(context.packageManager.getApplicationInfo(packageName, 0))
        } catch (e: Exception) {
            packageName
        }
    }

    override fun getItemCount(): Int = notifications.size

    fun getCount(): Int = itemCount
}
