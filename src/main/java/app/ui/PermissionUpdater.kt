/*
 * Runnable that shows the overlay and notification permission checks on the activity's two
 * buttons. Each granted permission turns its button into a disabled "granted" label.
 */
package app.ui

import com.google.android.material.button.MaterialButton
import com.brarelix.focus.R
import com.brarelix.focus.activities.PermissionActivity

class PermissionUpdater(val activity: PermissionActivity) : Runnable {
    override fun run() {
        // The two checks are independent. This code only ever changes a button to granted and
        // disabled; nothing here enables it again.
        if (PermissionActivity.checkOverlayPermission(activity)) {
            activity.findCachedView<MaterialButton>(R.id.overlay_button).text = activity.getString(R.string.granted)
            activity.findCachedView<MaterialButton>(R.id.overlay_button).isEnabled = false
        }
        if (PermissionActivity.checkNotificationPermission(activity)) {
            activity.findCachedView<MaterialButton>(R.id.notif_button).text = activity.getString(R.string.granted)
            activity.findCachedView<MaterialButton>(R.id.notif_button).isEnabled = false
        }
    }
}
