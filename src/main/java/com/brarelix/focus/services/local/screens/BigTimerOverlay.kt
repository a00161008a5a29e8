/*
 * Overlay that shows the session countdown as large text and starts a break when the screen is
 * held. startTimer sets the first text, and showMessage updates it, also caching whole seconds in
 * secondsLeft for the touch listener. setOverlayView builds the view and attaches a listener that
 * posts a BreakRunnable on press and removes it on lift, so only a 4 s hold reaches
 * setBreak(true). timerView is assigned in setOverlayView, so startTimer and showMessage rely on
 * it having run first.
 */
package com.brarelix.focus.services.local.screens

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.view.MotionEvent
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.preference.PreferenceManager
import app.focus.timer.service.TimerOverlayService
import app.animation.SpringInterpolator
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.brarelix.focus.R
import support.ads.AdHelper

class BigTimerOverlay : TimerOverlayService() {

    private lateinit var timerView: TextView
    /**
     * Starts at 0, so until the first showMessage the touch check treats the session as nearly
     * over and refuses breaks.
     */
    private var secondsLeft: Int = 0
    private var adView: AdView? = null
    /**
     * Matches overlayType 1 in BreakPauseService.finishBreak.
     */
    override fun getOverlayType(): Int = 1
    override fun getAdView(): AdView? = adView
    override fun getLayoutId(): Int = R.layout.overlay_service_big_timer_view

    override fun startTimer(sessionTime: Long, remainingTime: Long) {
        // A non-zero remainingTime is shown in place of the full session length.
        if (remainingTime != 0L) {
            timerView.text = formatTime(remainingTime)
        } else {
            timerView.text = formatTime(sessionTime)
        }
    }

    override fun showMessage(time: String, millis: Long) {
        timerView.text = time
        // Integer division truncates: 10999 ms gives 10, which already blocks breaks in the touch
        // listener.
        secondsLeft = millis.toInt() / 1000
    }

    @SuppressLint("SetTextI18n", "ClickableViewAccessibility")
    override fun setOverlayView(view: View) {
        val parent = view.findViewById<RelativeLayout>(R.id.parent)
        val adViewHolder = view.findViewById<RelativeLayout>(R.id.adViewHolder)

        val isRewarded = getSharedPreferences("rewarded_stuff", MODE_PRIVATE)
            .getBoolean("isRewardedActive", false)

        val purchaseCache = billingProcessor.purchaseCache
        purchaseCache.reloadIfNeeded()
        // Ads load only when neither the "premium" product is cached nor the rewarded flag is set;
        // otherwise the ad holder is removed from the layout.
        if (!purchaseCache.products.containsKey("premium") && !isRewarded) {
            adView = AdHelper.createAdView(this@BigTimerOverlay)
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
                        this@BigTimerOverlay, R.anim.bounce
                    ).apply {
                        interpolator = SpringInterpolator(0.2, 20.0)
                    }
                    adView!!.animation = myAnim
                }
            }
        } else {
            parent.removeView(adViewHolder)
        }

        AdHelper.prepare(view)

        timerView = view.findViewById(R.id.big_timer_view)

        val breakText = view.findViewById<TextView>(R.id.break_limit_reached)
        val finalLayout = view.findViewById<LinearLayout>(R.id.linear_parent)

        val poiretTypeface = Typeface.createFromAsset(assets, "poiret.ttf")
        timerView.setTypeface(poiretTypeface, Typeface.BOLD)
        breakText.setTypeface(poiretTypeface, Typeface.BOLD)

        val customBreakTime = PreferenceManager.getDefaultSharedPreferences(this@BigTimerOverlay)
            .getInt("custom_break_time", 30)

        if (isHideAllUi()) {
            breakText.visibility = View.GONE
        }

        val text = if (!isBreakLimitReached())
            "If you need a $customBreakTime Seconds Break, \nTouch the screen for 5 Seconds!"
        else
            getString(R.string.break_limit_reached)

        breakText.text = text

        // Hides the break hint 5 s after the view is set up.
        Handler().postDelayed(BreakRunnable(0, breakText), 5000)

        // One handler and one runnable are shared by all touches, so removeCallbacks on lift finds
        // the exact object posted on press.
        val handler = Handler()
        val breakRunnable = BreakRunnable(1, this@BigTimerOverlay)

        finalLayout.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, motion: MotionEvent): Boolean {
                // With 10 seconds or fewer left, the break limit reached, or in hard mode,
                // touches are not consumed and no break can start; a lift still cancels one.
                if ((isBreakRefused() || secondsLeft <= 10) && motion.action != MotionEvent.ACTION_UP)
                    return false

                return when (motion.action) {
                    // Consuming the press is what lets the listener receive the later lift; the
                    // break fires 4000 ms after the press unless cancelled.
                    MotionEvent.ACTION_DOWN -> {
                        view.background = ColorDrawable(Color.parseColor("#333333"))
                        handler.postDelayed(breakRunnable, 4000)
                        true
                    }

                    MotionEvent.ACTION_UP -> {
                        view.background = ColorDrawable(Color.BLACK)
                        // If the 4 s have already passed, the break has started and this has
                        // nothing to remove.
                        handler.removeCallbacks(breakRunnable)
                        true
                    }

                    else -> false
                }
            }
        })
    }

    companion object {
        /**
         * Static entry point so BreakRunnable can start the break; it only forwards to setBreak.
         */
        fun dismissOverlay(overlay: BigTimerOverlay, isBreak: Boolean) {
            overlay.setBreak(isBreak)
        }
    }
}
