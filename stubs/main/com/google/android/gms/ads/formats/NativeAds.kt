/*
 * Stand-in for the Google Mobile Ads SDK's native ads (not served; ad services are not rebuilt):
 * a placeholder ad and the view that shows it.
 */
package com.google.android.gms.ads.formats

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

class UnifiedNativeAd(val headline: String, val body: String, val callToAction: String) {
    class Image(val drawable: Drawable)

    val icon: Image? = null

    fun interface OnUnifiedNativeAdLoadedListener {
        fun onUnifiedNativeAdLoaded(ad: UnifiedNativeAd)
    }
}

class UnifiedNativeAdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {
    lateinit var headlineView: View
    lateinit var bodyView: View
    lateinit var callToActionView: View
    lateinit var iconView: View
    var nativeAd: UnifiedNativeAd? = null
        private set

    /**
     * Only stores the ad; no views are registered for clicks.
     */
    fun setNativeAd(ad: UnifiedNativeAd) {
        nativeAd = ad
    }
}
