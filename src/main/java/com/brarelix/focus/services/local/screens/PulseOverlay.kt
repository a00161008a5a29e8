/*
 * Overlay that shows the countdown as text inside a pulsing view and starts a break on a double
 * tap. startTimer and showMessage only set the text, so no seconds are tracked for a break check.
 * setOverlayView applies the typeface and shows an info hint. After 5 s it hides the hint and
 * either loads an ad or removes the ad slot. A single tap brings the hint back for 5 s, and the
 * pulsation started at the end of setup is stopped in onDestroy.
 */
package com.brarelix.focus.services.local.screens

import android.annotation.SuppressLint
import android.graphics.Typeface
import android.os.Handler
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout
import android.widget.TextView
import app.focus.timer.service.TimerOverlayService
import app.animation.DoubleTapListener
import app.animation.ScaleTouchAnimator
import app.animation.SpringInterpolator
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.brarelix.focus.R
import pl.bclogic.pulsator4droid.library.PulsatorLayout
import support.ads.AdHelper

class PulseOverlay : TimerOverlayService() {

    private lateinit var timerView: TextView
    private lateinit var pulsator: PulsatorLayout

    private var adView: AdView? = null

    /**
     * Matches overlayType 2 in BreakPauseService.finishBreak.
     */
    override fun getOverlayType(): Int = 2
    override fun getAdView(): AdView? = adView
    override fun getLayoutId(): Int = R.layout.overlay_service_pulse_view

    override fun onDestroy() {
        super.onDestroy()
        // The guard covers destruction before setOverlayView assigned pulsator, where reading it
        // would throw UninitializedPropertyAccessException.
        if (::pulsator.isInitialized) pulsator.stop()
    }

    override fun startTimer(sessionTime: Long, remainingTime: Long) {
        if (remainingTime != 0L) {
            timerView.text = formatTime(remainingTime)
        } else {
            timerView.text = formatTime(sessionTime)
        }
    }

    override fun showMessage(time: String, millis: Long) {
        timerView.text = time
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun setOverlayView(view: View) {
        val parent = view.findViewById<RelativeLayout>(R.id.parent)
        val adViewHolder = view.findViewById<RelativeLayout>(R.id.adViewHolder)

        val info = view.findViewById<TextView>(R.id.info)
        pulsator = view.findViewById(R.id.pulsator)
        timerView = view.findViewById(R.id.timerTextView)

        val poiretTypeface = Typeface.createFromAsset(assets, "poiret.ttf")
        timerView.setTypeface(poiretTypeface, Typeface.BOLD)
        info.setTypeface(poiretTypeface, Typeface.BOLD)

        ScaleTouchAnimator(pulsator)

        val isRewarded = getSharedPreferences("rewarded_stuff", MODE_PRIVATE)
            .getBoolean("isRewardedActive", false)

        // The purchase cache is checked when this runs, 5 s later, while the rewarded flag was
        // read at setup.
        Handler().postDelayed(object : Runnable {
            override fun run() {
                info.visibility = View.GONE
                if (!billingProcessor.purchaseCache.containsProduct("premium") && !isRewarded) {
                    adView = AdHelper.createAdView(this@PulseOverlay)
                    adViewHolder.removeAllViews()
                    adViewHolder.addView(adView)

                    val adRequest = AdRequest.Builder().build()
                    adView!!.loadAd(adRequest)

                    adView!!.adListener = object : AdListener() {
                        override fun onAdFailedToLoad(errorCode: Int) {
                            adView!!.visibility = View.GONE
                        }

                        override fun onAdLoaded() {
                            adView!!.visibility = View.VISIBLE
                            val myAnim = AnimationUtils.loadAnimation(
                                this@PulseOverlay, R.anim.bounce
                            ).apply {
                                interpolator = SpringInterpolator(0.2, 20.0)
                            }
                            adView!!.animation = myAnim
                        }
                    }
                } else {
                    parent.removeView(adViewHolder)
                }
            }
        }, 5000)

        pulsator.setOnClickListener(object : DoubleTapListener() {
            override fun onDoubleTap(view: View?) {
                // Here a break needs no hold and no seconds-left check.
                if (!isBreakRefused()) setBreak(true)
            }

            override fun onSingleTap(view: View?) {
                showInfoBriefly(info)
            }
        })

        pulsator.color = getDarkPrimaryColor()
        pulsator.start()
    }

    /**
     * Each call posts its own hide, so after repeated taps the earliest pending hide still fires 5
     * s after its own tap.
     */
    fun showInfoBriefly(view: TextView) {
        view.visibility = View.VISIBLE
        Handler().postDelayed(HideRunnable(view), 5000)
    }
}
