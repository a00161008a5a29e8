/*
 * Moves RewardedAdActivity through the rewarded video's callbacks. A loaded ad is shown at once,
 * and opening it hides the spinner. Watching to the end sets activity.isAdLoaded and records the
 * reward in shared preferences. Closing the ad then either shows a success dialog and finishes
 * with RESULT_OK, or shows the retry controls. A load failure also shows the retry controls, with
 * its own message.
 */
package app.ui

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAdListener
import com.brarelix.focus.R
import com.brarelix.focus.activities.RewardedAdActivity
import com.brarelix.focus.utils.ui.CheckView
import com.brarelix.focus.utils.ui.CircularProgressBar
import androidx.appcompat.app.AlertDialog

class RewardedAdListener(val activity: RewardedAdActivity) : RewardedVideoAdListener {
    override fun onRewardedVideoAdLoaded() {
        activity.rewardedVideoAd.show()
    }

    override fun onRewardedVideoStarted() {}

    override fun onRewardedVideoAdOpened() {
        activity.findCachedView<CircularProgressBar>(R.id.wait).visibility = View.GONE
    }

    override fun onRewardedVideoCompleted() {
        // isAdLoaded is set only here, so onRewardedVideoAdClosed reads it as "the video was
        // watched to the end", not as "the ad loaded".
        activity.isAdLoaded = true

        val preferences = activity.getSharedPreferences("rewarded_stuff", Context.MODE_PRIVATE)
        // Stores the completion time in milliseconds and an active flag in the "rewarded_stuff"
        // file. apply() updates the in-memory values at once and writes to disk later.
        preferences.edit()
                .putLong("rewarded_time", System.currentTimeMillis())
                .putBoolean("isRewardedActive", true)
                .apply()
    }

    override fun onRewardedVideoAdClosed() {

        if (activity.isAdLoaded) {

            val view: View = View.inflate(activity, R.layout.dialog_rewarded_ad_success, null)
            val check: CheckView = view.findViewById<CheckView>(R.id.check_view)
            val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
            builder.setView(view)
            builder.setCancelable(false)

            val dialog = builder.create()
            val window = dialog.window
            // The transparent window background leaves only the inflated layout visible.
            if (window != null) window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            dialog.setOnShowListener(RewardedDialogShowListener(check))
            dialog.show()
            // This timer is posted right after show(). The check animation starts about 500 ms
            // after the dialog appears, which leaves roughly 1000 ms before this 1500 ms timer
            // dismisses the dialog and returns RESULT_OK to the caller.
            Handler().postDelayed({
                dialog.dismiss()

                activity.setResult(Activity.RESULT_OK)
                activity.finish()
            }, 1500)

        } else {
            activity.findCachedView<LinearLayout>(R.id.retryHolder).visibility = View.VISIBLE
            activity.findCachedView<TextView>(R.id.info).text = activity.getString(R.string.rewarded_incomplete)
            activity.findCachedView<TextView>(R.id.info).visibility = View.VISIBLE
        }

    }

    override fun onRewardedVideoAdLeftApplication() {
    }

    override fun onRewardedVideoAdFailedToLoad(i: Int) {
        // Throws if the layout has no retryHolder, before any view is changed.
        val layout = activity.findCachedView<LinearLayout?>(R.id.retryHolder) ?: throw NullPointerException()
        layout.visibility = View.VISIBLE
        activity.findCachedView<CircularProgressBar>(R.id.wait).visibility = View.GONE
        activity.findCachedView<TextView>(R.id.info).text = activity.getString(R.string.rewarded_load_failed)
        activity.findCachedView<TextView>(R.id.info).visibility = View.VISIBLE
    }


    override fun onRewarded(rewardItem: RewardItem) {}
}
