/*
 * Shows the time-up screen while TimeUpService runs in the foreground, and optionally a banner ad.
 * The activity closes in two ways: the stop button stops the service and finishes it, or a local
 * broadcast sent when the service stops makes ServiceStoppedReceiver finish it. Ads are skipped
 * entirely when the premium SKU is purchased or a reward is active.
 */
package com.brarelix.focus.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.rewards.RewardedStore
import app.ui.ThemedActivity
import com.anjlab.android.iab.v3.BillingProcessor
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.brarelix.focus.R
import com.brarelix.focus.services.local.timeup.TimeUpService
import common.utils.ViewUtils
import kotlinx.android.synthetic.main.activity_time_up.*

class TimeUpActivity : ThemedActivity() {
    private val receiver = ServiceStoppedReceiver()
    private lateinit var localBroadcastManager: LocalBroadcastManager

    private var adView: AdView? = null
    private lateinit var rewardHandler: RewardedStore
    private lateinit var mBillingProcessor: BillingProcessor

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val localFilter = IntentFilter()
        // The action is scoped with the package name; the service side must broadcast this exact
        // string through LocalBroadcastManager for the receiver to fire.
        localFilter.addAction("${packageName}.TimeUpService_Stopped")
        localBroadcastManager = LocalBroadcastManager.getInstance(this)
        // The receiver is registered before the service is started so that a stop broadcast sent
        // soon after startup is not missed; the matching unregister is in onDestroy.
        localBroadcastManager.registerReceiver(receiver, localFilter)

        setContentView(R.layout.activity_time_up)
        stop.setBackgroundColor(getAccentColor())
        val serviceIntent = Intent(this, TimeUpService::class.java)
        // startForegroundService is required on API 26 and above for a service started this way,
        // and ContextCompat falls back to startService on older versions.
        ContextCompat.startForegroundService(this, serviceIntent)
        stop.setOnClickListener {
            stopService(serviceIntent)
            finish()
        }

        rewardHandler = RewardedStore(this)

        mBillingProcessor = BillingProcessor(this, null, null)
        // Both early returns come after receiver registration and service start, so only the ad
        // setup is skipped and adView stays null.
        if (mBillingProcessor.isPurchased(getString(R.string.sku_premium))) // Don't initialize ads.
            return
        if (rewardHandler.isRewardActive()) // Don't initialize ads
            return

        // Rest is ads..
        adView = ViewUtils.createBannerAdView(this)
        // The holder is cleared first so it only ever contains this one banner.
        adViewHolder.removeAllViews()
        adViewHolder.addView(adView)
        adView!!.adListener = object: AdListener() {
            // The banner stays hidden until a load succeeds and is hidden again if loading fails.
            override fun onAdFailedToLoad(p0: Int) {
                adView!!.visibility = View.GONE
            }

            override fun onAdLoaded() {
                adView!!.visibility = View.VISIBLE
            }
        }
        val adRequest: AdRequest = AdRequest.Builder().build()
        adView!!.loadAd(adRequest)
    }

    override fun onDestroy() {
        super.onDestroy()
        localBroadcastManager.unregisterReceiver(receiver)
        // The safe call covers the premium and reward paths, where no banner was created.
        adView?.destroy()
    }

    // An inner class, so finish() acts on the enclosing activity; the broadcast's contents are
    // ignored.
    inner class ServiceStoppedReceiver: BroadcastReceiver() {
        override fun onReceive(p0: Context?, p1: Intent?) {
            finish()
        }
    }
}
