/*
 * Reads notification texts kept as one delimited string in a private preferences file and returns
 * them as a new list; clearing wipes every key in that file.
 */
package app.notifications

import android.content.Context
import android.text.TextUtils
import java.util.Arrays

class NotificationList(context: Context) {
    private val prefs = context.getSharedPreferences("notifList", Context.MODE_PRIVATE)
    private val notifications = ArrayList<String>()

    fun clearNotifications() = prefs.edit().clear().apply()

    fun getNotifications(): ArrayList<String> {
        val list = ArrayList<String>()
        val data = prefs.getString("notif_list", "")
        // An empty or absent stored value splits into no elements, giving an empty list.
        val main = TextUtils.split(data, "‚‗‚")
        val otherList = Arrays.asList(*main)
        list.addAll(otherList)
        return list
    }
}
