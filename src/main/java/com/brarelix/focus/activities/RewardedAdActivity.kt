/*
 * Loads a rewarded video ad as soon as the screen opens and lets the user reload it from a retry
 * control. Ad events go to a RewardedAdListener built with this activity, and the activity's
 * fields isAdLoaded and retrySnackbar are public, so that listener can reach them. The pause,
 * resume and destroy callbacks are passed on to the ad object so its lifecycle follows the
 * activity.
 */
package com.brarelix.focus.activities

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import app.ui.RewardedAdListener
import app.ui.ThemedActivity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.material.snackbar.Snackbar
import com.brarelix.focus.R
import kotlinx.android.synthetic.main.activity_rewarded_ads.*

class RewardedAdActivity : ThemedActivity() {

    // Assigned in onCreate after the retry listener is set; this works because the listener reads
    // the field only when clicked, which happens after onCreate has finished.
    lateinit var rewardedVideoAd: RewardedVideoAd
    var isAdLoaded = false
    var retrySnackbar: Snackbar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rewarded_ads)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        // Assumes the toolbar's first child is its title TextView; the cast throws if another view
        // comes first.
        val textView = toolbar.getChildAt(0) as TextView
        textView.typeface = Typeface.SERIF
        if (!isDarkTheme()) textView.setTextColor(Color.DKGRAY)
        wait.setProgressBarColor(getAccentColor())
        wait.setProgressBarBackgroundColor(Color.TRANSPARENT)

        val drawable = GradientDrawable()
        drawable.shape = GradientDrawable.RECTANGLE
        drawable.setColor(getAccentColor())
        // A 100 px radius rounds both ends fully for any retry view up to 200 px tall, giving a
        // pill shape.
        drawable.cornerRadius = 100f
        retry.background = drawable
        // Retry repeats the same load as onCreate, shows the wait spinner, hides the retry holder
        // and dismisses any snackbar; the null-safe call allows for no snackbar.
        retry.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                rewardedVideoAd.loadAd(getString(R.string.admob_rewarded_ad_unit), AdRequest.Builder().build())
                wait.visibility = View.VISIBLE
                retryHolder!!.visibility = View.GONE
                retrySnackbar?.dismiss()
            }
        })
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this)
        rewardedVideoAd.rewardedVideoAdListener = RewardedAdListener(this)

        rewardedVideoAd.loadAd(getString(R.string.admob_rewarded_ad_unit), AdRequest.Builder().build())
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every menu item is reported as handled, but only the home button does anything.
        if (item.itemId == android.R.id.home) onBackPressed()
        return true
    }

    override fun onPause() {
        super.onPause()
        rewardedVideoAd.pause(this)
    }

    override fun onResume() {
        super.onResume()
        rewardedVideoAd.resume(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        rewardedVideoAd.destroy(this)
    }
}
