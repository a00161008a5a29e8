/*
 * Shows the notification history in a list with a themed toolbar, a delete action and, for users
 * without premium or an active reward, an interstitial ad on exit. onCreate builds the adapter,
 * shows the spinner and posts a NotificationListUpdater 1500 ms later. The companion getAdapter
 * gives outside code access to the adapter. On exit by up or back, a loaded ad is shown first and
 * its close callback finishes the activity; otherwise the activity finishes at once. Either path
 * sets RESULT_OK when the history was deleted.
 */
package com.brarelix.focus.activities

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.LinearLayoutManager
import app.focus.main.adapter.HistoryAdapter
import app.notifications.NotificationList
import app.ui.NotificationListUpdater
import app.ui.ThemedActivity
import com.anjlab.android.iab.v3.BillingProcessor
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.brarelix.focus.R
import kotlinx.android.synthetic.main.activity_notification_list.*

class NotificationListActivity : ThemedActivity() {
    // Assigned in onCreate before the delayed updater is posted. The delete action and getAdapter
    // both rely on it being set.
    private lateinit var adapter: HistoryAdapter

    // Stays null when the premium SKU is owned or a reward is active. Otherwise it loads in the
    // background and counts as usable only once loaded.
    private var interstitialAd: InterstitialAd? = null

    // Set to true only by confirming a delete. On exit it causes RESULT_OK to be returned to the
    // caller.
    private var historyChanged = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_notification_list)
        setSupportActionBar(toolbar)
        supportActionBar!!.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }

        (toolbar.getChildAt(0) as TextView).apply {
            // The toolbar title is drawn in serif and turned dark gray only on light themes. Dark
            // themes keep the default color.
            this.typeface = Typeface.SERIF
            if (!isDarkTheme()) {
                setTextColor(Color.DKGRAY)
            }
        }

        // Ads are skipped when the premium SKU is purchased or when isRewardedActive is true. App
        // clears that flag once the stored reward time is three or more hours old.
        if (!BillingProcessor(this, null, null).isPurchased(getString(R.string.sku_premium)))
            if (!getSharedPreferences("rewarded_stuff", 0).getBoolean("isRewardedActive", false)) {
                interstitialAd = InterstitialAd(this).apply {
                    adListener = object : AdListener() {
                        // Closing the ad completes the exit that back or up postponed, including
                        // setting the result.
                        override fun onAdClosed() {
                            if (historyChanged) setResult(Activity.RESULT_OK, Intent())
                            finish()
                        }
                    }

                    adUnitId = resources.getString(R.string.admob_interstitial_ad_unit)
                    loadAd(AdRequest.Builder().build())
                }
            }

        wait.setProgressBarColor(getAccentColor())

        recyclerView.apply {
            layoutManager = LinearLayoutManager(
                this@NotificationListActivity,
                LinearLayoutManager.VERTICAL,
                false
            )
        }
        adapter = HistoryAdapter(this)

        // The spinner is shown now, and the list fill is deferred 1500 ms through a Handler on
        // this thread.
        wait.visibility = View.VISIBLE
        Handler().postDelayed(NotificationListUpdater(this), 1500)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.history, menu)
        // Tint the menu icons to match the theme
        for (index in 0 until menu.size()) {
            val icon = menu.getItem(index).icon
            if (icon != null) {
                // mutate() keeps the tint from changing other users of the same drawable.
                icon.mutate()
                DrawableCompat.setTint(icon, if (isDarkTheme()) Color.WHITE else Color.DKGRAY)
            }
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.delete -> {
                // An empty list makes delete do nothing, with no dialog.
                if (adapter.itemCount != 0) {
                    val builder = AlertDialog.Builder(this).apply {
                        setMessage("Sure to Delete the Notification History?")
                        setPositiveButton("Delete") { dialog, _ ->
                            historyChanged = true
                            // Resets the stored count to 0, clears the stored notifications
                            // through NotificationList and then empties the adapter's list in
                            // place.
                            getSharedPreferences("notificationCount", MODE_PRIVATE).edit()
                                .putInt("count", 0).apply()
                            NotificationList(this@NotificationListActivity).clearNotifications()

                            // The size is read before removal, so the range notice covers every
                            // row that was removed. For example, 5 rows give
                            // notifyItemRangeRemoved(0, 5).
                            val size = adapter.notifications.size
                            adapter.notifications.removeAll(adapter.notifications)
                            adapter.notifyItemRangeRemoved(0, size)
                            adapter.notifyDataSetChanged()

                            // Hides the info view and shows the empty-history view, since the list
                            // is now empty.
                            info.visibility = View.GONE
                            no_history.visibility = View.VISIBLE

                            dialog.dismiss()
                        }

                        // A null listener means Cancel only dismisses the dialog.
                        setNegativeButton("Cancel", null)
                    }

                    builder.show()
                }
            }

            android.R.id.home -> {
                // Up behaves like back: it shows a loaded ad first, otherwise it sets the result
                // if needed and finishes.
                if (isInterstitialLoaded()) {
                    interstitialAd!!.show()
                } else {
                    if (historyChanged) setResult(Activity.RESULT_OK, Intent())
                    finish()
                }
            }
        }
        // Returns true for every item, including ids not handled above.
        return true
    }

    override fun onBackPressed() {
        if (isInterstitialLoaded()) {
            interstitialAd!!.show()
        } else {
            if (historyChanged) setResult(Activity.RESULT_OK, Intent())
            super.onBackPressed()
        }
    }

    companion object {
        /**
         * Gives any holder of this activity access to its private adapter. It must be called only
         * after onCreate has assigned it.
         */
        fun getAdapter(activity: NotificationListActivity) = activity.adapter
    }

    private fun isInterstitialLoaded(): Boolean {
        // The local copy allows the null check and the smart cast. Both a null ad and an unloaded
        // ad give false.
        val interstitialAd = interstitialAd
        return interstitialAd != null && interstitialAd.isLoaded
    }
}
