/*
 * Overlay that shows the countdown as text plus a circular progress bar counted in whole seconds,
 * and starts a break when the screen is held. startTimer sets the bar's max and first progress,
 * and showMessage moves the progress and text. The touch listener reads the progress back as
 * seconds left. setOverlayView builds the view and puts a listener on parent that posts a
 * ProgressRunnable on press and removes it on lift, so only a 4 s hold reaches setBreak(true).
 * timerView and progressBar are assigned in setOverlayView, so startTimer and showMessage rely on
 * it running first.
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
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.preference.PreferenceManager
import app.focus.timer.service.TimerOverlayService
import app.animation.SpringInterpolator
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.brarelix.focus.R
import com.brarelix.focus.utils.ui.CircularProgressBar
import support.ads.AdHelper

class ProgressOverlay : TimerOverlayService() {

    private lateinit var timerView: TextView
    private lateinit var progressBar: CircularProgressBar

    private var adView: AdView? = null

    /**
     * Matches overlayType 0 in BreakPauseService.finishBreak.
     */
    override fun getOverlayType(): Int = 0
    override fun getAdView(): AdView? = adView
    override fun getLayoutId(): Int = R.layout.overlay_service_view

    override fun startTimer(sessionTime: Long, remainingTime: Long) {
        if (remainingTime != 0L) {
            // Both values are in seconds: a 1500000 ms session with 600000 ms left gives max 1500
            // and progress 600.
            progressBar.max = sessionTime.toInt().div(1000)
            progressBar.progress = remainingTime.toInt().div(1000)
        } else {
            // With no remaining time, the bar starts full.
            val seconds = sessionTime.toInt().div(1000)
            progressBar.max = seconds
            progressBar.progress = seconds
        }
    }

    override fun showMessage(time: String, millis: Long) {
        // Integer division truncates, so 10999 ms shows as 10 and already blocks breaks.
        progressBar.progress = millis.toInt().div(1000)
        timerView.text = time
    }

    @SuppressLint("ClickableViewAccessibility", "SetTextI18n")
    override fun setOverlayView(view: View) {
        val parent = view.findViewById<RelativeLayout>(R.id.parent)
        val adViewHolder = view.findViewById<RelativeLayout>(R.id.adViewHolder)

        val isRewarded = getSharedPreferences("rewarded_stuff", MODE_PRIVATE)
            .getBoolean("isRewardedActive", false)

        val purchaseCache = billingProcessor.purchaseCache
        purchaseCache.reloadIfNeeded()
        // Ads load only when neither the "premium" product is cached nor the rewarded flag is set;
        // otherwise the ad holder is removed.
        if (!purchaseCache.products.containsKey("premium") && !isRewarded) {
            adView = AdHelper.createAdView(this@ProgressOverlay)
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
                        this@ProgressOverlay, R.anim.bounce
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

        timerView = view.findViewById(R.id.timerTextView)

        val phoneIsLocked = view.findViewById<TextView>(R.id.layout2TextView1)
        val breakText = view.findViewById<TextView>(R.id.breakText)

        progressBar = view.findViewById(R.id.progressBarCircle)

        val customBreakTime = PreferenceManager.getDefaultSharedPreferences(this@ProgressOverlay)
            .getInt("custom_break_time", 30)

        val poiretTypeFace = Typeface.createFromAsset(assets, "poiret.ttf")
        timerView.setTypeface(poiretTypeFace, Typeface.BOLD)
        phoneIsLocked.setTypeface(poiretTypeFace, Typeface.BOLD)
        breakText.setTypeface(poiretTypeFace, Typeface.BOLD)

        // This is the default hint; it is replaced below when the break limit is reached.
        breakText.text =
            "If you need a $customBreakTime Seconds Break, \nTouch the screen for 5 Seconds!"

        if (isHideAllUi()) {
            timerView.visibility = View.GONE
            phoneIsLocked.visibility = View.GONE
            breakText.visibility = View.GONE
        }

        progressBar.setProgressBarColor(getDarkPrimaryColor())

        // Hard mode hides the break hint; the touch check below refuses the break too.
        if (isHardMode()) breakText.visibility = View.GONE

        // Only the limit message is hidden on a timer, after 3 s; the normal hint stays visible.
        if (isBreakLimitReached()) {
            breakText.text = getString(R.string.break_limit_reached)
            Handler().postDelayed(ProgressRunnable(0, breakText), 3000)
        }

        // One handler and one runnable are shared by all touches, so removeCallbacks on lift finds
        // the exact object posted on press.
        val handler = Handler()
        val progressRunnable = ProgressRunnable(1, this@ProgressOverlay)

        parent.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, motion: MotionEvent): Boolean {
                // Seconds left are read from the bar; at 10 or fewer, once the limit is
                // reached, or in hard mode, touches pass through, but a lift still cancels.
                if ((isBreakRefused() || progressBar.progress <= 10) && motion.action != MotionEvent.ACTION_UP)
                    return false

                when (motion.action) {
                    // Consuming the press lets the listener receive the later lift; the break
                    // fires 4000 ms after the press unless cancelled.
                    MotionEvent.ACTION_DOWN -> {
                        view.background = ColorDrawable(Color.parseColor("#333333"))
                        handler.postDelayed(progressRunnable, 4000)
                        return true
                    }

                    MotionEvent.ACTION_UP -> {
                        handler.removeCallbacks(progressRunnable)
                        view.background = ColorDrawable(Color.BLACK)
                        return true
                    }
                }


                // Other actions, such as moves, are not consumed and leave any pending break
                // scheduled.
                return false
            }
        })
    }

    companion object {
        /**
         * Static entry point so ProgressRunnable can start the break; it only forwards to
         * setBreak.
         */
        fun dismissOverlay(overlay: ProgressOverlay, isBreak: Boolean) {
            overlay.setBreak(isBreak)
        }
    }
}
