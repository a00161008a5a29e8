/*
 * Stand-in for the Google Mobile Ads SDK (not served; ad services are not rebuilt): the members
 * that the app calls. Every request is filled with a plain placeholder ad, reported through the
 * listener on the main thread as a served ad would be.
 */
package com.google.android.gms.ads

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.reward.RewardedVideoAd

internal val mainHandler = Handler(Looper.getMainLooper())

internal fun placeholder(context: Context, text: String) = TextView(context).apply {
    this.text = text
    gravity = Gravity.CENTER
    setBackgroundColor(Color.rgb(0xFF, 0xEB, 0x3B))
    setTextColor(Color.BLACK)
    setPadding(16, 16, 16, 16)
}

object MobileAds {
    /**
     * Does nothing here; ads load without it.
     */
    @JvmStatic
    fun initialize(context: Context) {}

    @JvmStatic
    fun getRewardedVideoAdInstance(context: Context): RewardedVideoAd = RewardedVideoAd.Placeholder(context)
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

open class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(errorCode: Int) {}
    open fun onAdOpened() {}
    open fun onAdClosed() {}
}

/** A banner: loading fills it with a placeholder. */
class AdView(context: Context) : FrameLayout(context) {
    var adUnitId: String = ""
    var adListener: AdListener = AdListener()
    var isDestroyed = false
        private set

    /**
     * Unlike the SDK, every load succeeds on the main looper after the call returns, whatever the
     * ad unit id; onAdFailedToLoad is never called.
     */
    fun loadAd(request: AdRequest) {
        mainHandler.post {
            if (isDestroyed) return@post
            removeAllViews()
            addView(placeholder(context, "Ad"))
            adListener.onAdLoaded()
        }
    }

    fun pause() {}
    fun resume() {}

    fun destroy() {
        isDestroyed = true
        removeAllViews()
    }
}

/** A full-screen ad: shown as a placeholder dialog, closed by its Close button. */
class InterstitialAd(private val context: Context) {
    var adUnitId: String = ""
    var adListener: AdListener = AdListener()
    var isLoaded = false
        private set

    fun loadAd(request: AdRequest) {
        mainHandler.post { isLoaded = true; adListener.onAdLoaded() }
    }

    fun show() {
        if (!isLoaded) return
        isLoaded = false
        val dialog = Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.setContentView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(placeholder(context, "Interstitial Ad"), LinearLayout.LayoutParams(-1, 0, 1f))
            addView(Button(context).apply { text = "Close"; setOnClickListener { dialog.dismiss() } })
        })
        dialog.setOnDismissListener { adListener.onAdClosed() }
        dialog.show()
        adListener.onAdOpened()
    }
}

/** Loads native ads: each load delivers one placeholder ad. */
class AdLoader private constructor(private val builder: Builder) {

    fun loadAd(request: AdRequest) {
        mainHandler.post {
            builder.nativeListener?.onUnifiedNativeAdLoaded(UnifiedNativeAd("Ad", "A placeholder ad.", "Open"))
            builder.adListener.onAdLoaded()
        }
    }

    class Builder(context: Context, adUnitId: String) {
        internal var nativeListener: UnifiedNativeAd.OnUnifiedNativeAdLoadedListener? = null
        internal var adListener = AdListener()

        fun forUnifiedNativeAd(listener: UnifiedNativeAd.OnUnifiedNativeAdLoadedListener) = apply { nativeListener = listener }

        fun withAdListener(listener: AdListener) = apply { adListener = listener }

        fun build() = AdLoader(this)
    }
}

