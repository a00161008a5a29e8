/*
 * Stand-in for the Google Mobile Ads SDK's rewarded video (not served; ad services are not
 * rebuilt). A load reports loaded, a show reports opened and started; completion and closing are
 * the user's, and only a test's own call to the listener reports them.
 */
package com.google.android.gms.ads.reward

import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.mainHandler

interface RewardItem {
    val type: String
    val amount: Int
}

interface RewardedVideoAdListener {
    fun onRewarded(rewardItem: RewardItem)
    fun onRewardedVideoAdLeftApplication()
    fun onRewardedVideoAdClosed()
    fun onRewardedVideoAdFailedToLoad(i: Int)
    fun onRewardedVideoAdLoaded()
    fun onRewardedVideoAdOpened()
    fun onRewardedVideoStarted()
    fun onRewardedVideoCompleted()
}

interface RewardedVideoAd {
    var rewardedVideoAdListener: RewardedVideoAdListener?
    val isLoaded: Boolean
    fun loadAd(adUnitId: String, request: AdRequest)
    fun show()
    fun pause(context: Context)
    fun resume(context: Context)
    fun destroy(context: Context)

    class Placeholder(context: Context) : RewardedVideoAd {
        override var rewardedVideoAdListener: RewardedVideoAdListener? = null
        override var isLoaded = false

        // Ignores the ad unit id and never fails, unlike the SDK.
        override fun loadAd(adUnitId: String, request: AdRequest) {
            mainHandler.post { isLoaded = true; rewardedVideoAdListener?.onRewardedVideoAdLoaded() }
        }

        override fun show() {
            if (!isLoaded) return
            isLoaded = false
            rewardedVideoAdListener?.onRewardedVideoAdOpened()
            rewardedVideoAdListener?.onRewardedVideoStarted()
        }

        override fun pause(context: Context) {}
        override fun resume(context: Context) {}
        override fun destroy(context: Context) { rewardedVideoAdListener = null }
    }
}
