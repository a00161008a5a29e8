/*
 * Provides a four-digit hours-and-minutes keypad and a play button that starts a timer overlay
 * service. Digit presses append to timeString, and updateTimeDisplay pads it to HHMM, shows it and
 * recomputes lockTimeMillis. Backspace and onPause reset that shared state. The play button checks
 * a chain of conditions before calling startTimer, which stores the duration, picks the overlay
 * service from the "overlay_type" preference and clears the input. mActivity must be set before
 * any method reads it, and each lifecycle hook reassigns it.
 */
package app.settings

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.gridlayout.widget.GridLayout
import androidx.preference.PreferenceManager
import app.focus.timer.service.TimerOverlayService
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.brarelix.focus.R
import com.brarelix.focus.activities.TabActivity
import com.brarelix.focus.services.local.screens.BigTimerOverlay
import com.brarelix.focus.services.local.screens.ProgressOverlay
import com.brarelix.focus.services.local.screens.PulseOverlay

class TimerFragment : Fragment(R.layout.fragment_timer_view) {
    lateinit var mActivity: TabActivity

    /**
     * Holds only the typed digits, most significant first and without padding; DigitClickListener
     * stops appending at timeDigits characters.
     */
    @JvmField var timeString: StringBuilder = StringBuilder()
    @JvmField val timeDigits: Int = 4
    /**
     * Every updateTimeDisplay call recomputes this from the padded digits, and 0 means no time is
     * entered.
     */
    var lockTimeMillis: Int = 0              // Time in Millis to Lock the Phone (Timer Duration)


    override fun onCreate(savedInstanceState: Bundle?) {
        // The cast throws ClassCastException if the host activity is not a TabActivity.
        mActivity = activity as TabActivity
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        mActivity = activity as TabActivity
    }

    override fun onPause() {
        super.onPause()
        // Leaving the screen discards partly typed digits, so on return the fields show zeros and
        // lockTimeMillis is 0.
        resetTimeInput()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        mActivity = activity as TabActivity


        // Buttons 1 to 9 are added in order and fill the grid from its first cell; the views added
        // after them take the following cells.
        for (i: Int in 1..9) {
            val inflater: LayoutInflater = LayoutInflater.from(mActivity)
            val button: Button = inflater.inflate(R.layout.button_numericals, requireView().findViewById<GridLayout>(R.id.button_grid), false).findViewById<Button>(R.id.button)
            button.text = "${i}"
            button.setOnClickListener(DigitClickListener(fragment = this, digit = i))
            requireView().findViewById<GridLayout>(R.id.button_grid).addView(button)
        }
        val inflater: LayoutInflater = LayoutInflater.from(mActivity)
        // An invisible, disabled placeholder takes the cell before zero, which moves zero one cell
        // further along.
        val phantomZeroView: Button = inflater.inflate(R.layout.button_numericals, requireView().findViewById<GridLayout>(R.id.button_grid), false).findViewById<Button>(R.id.button)
        phantomZeroView.text = ""
        phantomZeroView.isClickable = false
        phantomZeroView.isEnabled = false
        phantomZeroView.visibility = View.INVISIBLE
        requireView().findViewById<GridLayout>(R.id.button_grid).addView(phantomZeroView)
        val zero: Button = inflater.inflate(R.layout.button_numericals, requireView().findViewById<GridLayout>(R.id.button_grid), false).findViewById<Button>(R.id.button)
        zero.text = "0"
        zero.setOnClickListener(
            KeypadClickListener(
                0,
                this
            )
        )
        requireView().findViewById<GridLayout>(R.id.button_grid).addView(zero)


        val backspaceButton: ImageButton = inflater.inflate(R.layout.button_backspace, requireView().findViewById<GridLayout>(R.id.button_grid), false).findViewById<ImageButton>(R.id.backspace)
        requireView().findViewById<GridLayout>(R.id.button_grid).addView(backspaceButton)

        // The hour and minute fields, their h and m labels and the backspace icon all take the
        // zero button's text color, so they share one color with the keypad.
        requireView().findViewById<TextView>(R.id.hours).setTextColor(zero.currentTextColor)
        requireView().findViewById<TextView>(R.id.minutes).setTextColor(zero.currentTextColor)
        requireView().findViewById<TextView>(R.id.h).setTextColor(zero.currentTextColor)
        requireView().findViewById<TextView>(R.id.m).setTextColor(zero.currentTextColor)
        backspaceButton.setColorFilter(zero.currentTextColor)


        backspaceButton.setOnClickListener(KeypadClickListener(1, this))

        backspaceButton.setOnLongClickListener(BackspaceLongClickListener(this))


        val playButton = requireView().findViewById<FloatingActionButton>(R.id.play_button)
        playButton.setOnClickListener {
            val hardMode: Boolean = PreferenceManager.getDefaultSharedPreferences(getTabActivity(this)).getBoolean("hardMode", false)
            // The first matching branch wins: an active lock, an unset time or a missing overlay
            // permission each stops with a snackbar before any duration limit is checked.
            when {
                TimerOverlayService.isLockOn() ->
                    getTabActivity(this).showSnackbar("Focus Timer is already Active!", false)

                (lockTimeMillis == 0) ->
                    getTabActivity(this).showSnackbar("Seems like you forgot to set the time...", false)

                !hasOverlayPermission() ->
                    getTabActivity(this).showSnackbar("Overlay Permission is required! Restart App", true)

                // The limit is 3 h = 10,800,000 ms; longer times get only a warning and the timer
                // is not started, in hard mode too.
                lockTimeMillis > 3 * 3600 * 1000 -> {
                    val spannableTitle = SpannableString("Warning")
                    // The span end 7 is the length of "Warning", so the whole title is bold.
                    spannableTitle.setSpan(StyleSpan(Typeface.BOLD), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    val builder = AlertDialog.Builder(getTabActivity(this))
                    builder.setTitle(spannableTitle)
                    builder.setMessage("For security reasons,\nYou cannot set a Lock Time for more than 3 Hours..\n\nPlease set time in the range of 3 hours only.")
                    builder.setPositiveButton("Okay", null)
                    builder.show()
                }
                // Integer division gives whole minutes, so in hard mode 30 min (1,800,000 ms) or
                // more asks for confirmation, while 29 min starts at once.
                hardMode && (lockTimeMillis / (60*1000)) >= 30 -> {
                    val builder = AlertDialog.Builder(getTabActivity(this))
                    builder.setTitle(buildCautionTitle())
                    builder.setCancelable(false)
                    builder.setMessage(buildHardModeWarning())
                    // Only Go Ahead starts the timer; Cancel leaves it unstarted, and the dialog
                    // cannot be dismissed any other way.
                    builder.setPositiveButton("Go Ahead") { dialog, which ->
                        startTimer(this, lockTimeMillis)
                    }
                        .setNegativeButton("Cancel", null)
                    builder.create().show()
                }
                else -> startTimer(this, lockTimeMillis)
            }
        }
    }

    fun buildHardModeWarning(): SpannableStringBuilder {
        val sTxt = "You won't be able to Unlock your Phone until Time is Up."
        val redTxt = SpannableString(sTxt)
        val ssb = SpannableStringBuilder()
        redTxt.setSpan(StyleSpan(Typeface.BOLD), 0, sTxt.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        ssb.append("You have set a Time which exceeds 30 Minutes along with 'Hard Mode!' \n\nSure to Proceed? \n\n")
                .append(redTxt)
        return ssb
    }

    fun buildCautionTitle(): SpannableString {
        val spannableTitle = SpannableString("Caution")
        // Here too the span end 7 equals the length of "Caution".
        spannableTitle.setSpan(StyleSpan(Typeface.BOLD), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return spannableTitle
    }


    /**
     * Replaces the builder instead of clearing it, then redraws, so the fields show zeros and
     * lockTimeMillis goes back to 0.
     */
    fun resetTimeInput() {
        timeString = StringBuilder()
        updateTimeDisplay()
    }

    fun updateTimeDisplay() {
        val timeString: String = timeString.toString()
        val hrsMinsString: StringBuilder = StringBuilder(timeString)
        // Front pad with Zeros
        val remaining: Int = timeDigits - hrsMinsString.length
        // Worked example: typed "130" gives remaining = 1, which pads to "0130", so hours are "01"
        // and minutes "30".
        var i: Int = 0
        while (i < remaining) {
            hrsMinsString.insert(0, '0')
            i++
        }
        val hrsString: String = hrsMinsString.substring(0, 2)
        // Takes the substring from index 2 up to timeDigits, which is the last two digits.
        val minsString: String = hrsMinsString.substring(2, timeDigits)
        requireView().findViewById<TextView>(R.id.hours).text = hrsString
        requireView().findViewById<TextView>(R.id.minutes).text = minsString
        // For "0130" this is 1 × 3,600,000 + 30 × 60,000 = 5,400,000 ms. The largest input "9999"
        // gives 362,340,000, which is within Int range.
        lockTimeMillis = (hrsString.toInt() * 60 * 60 * 1000) + (minsString.toInt() * 60 * 1000)
    }

    companion object {
        /**
         * Returns the cached mActivity, so it is valid only after a lifecycle hook has assigned
         * it.
         */
        fun getTabActivity(fragment: TimerFragment): TabActivity {
            return fragment.mActivity
        }

        fun clearTimeInput(fragment: TimerFragment) {
            fragment.resetTimeInput()
        }

        /**
         * Starts the Lock Screen Service
         *
         * @param time Time in `Millis` to lock the Device for
         */
        fun startTimer(fragment: TimerFragment, time: Int) {
            // The duration is saved under "time" in the "timing" preferences before the service
            // starts.
            getTabActivity(fragment).getSharedPreferences("timing", Context.MODE_PRIVATE)
                .edit().putInt("time", time).apply()
            val displayMode = PreferenceManager.getDefaultSharedPreferences(getTabActivity(fragment)).getString("overlay_type", "0") ?: assert(false)
            // The "overlay_type" values "0", "1" and "2" select the progress, pulse and big-timer
            // overlay services. Any other value leaves intent null, and the !! below then throws
            // NullPointerException.
            val intent: Intent?
            when (displayMode) {
                "0" ->
                    intent = Intent(getTabActivity(fragment), ProgressOverlay::class.java)
                "1" ->
                    intent = Intent(getTabActivity(fragment), PulseOverlay::class.java)
                "2" ->
                    intent = Intent(getTabActivity(fragment), BigTimerOverlay::class.java)
                else -> intent = null
            }
            // ContextCompat calls startForegroundService on Android O and later and startService
            // on older versions.
            ContextCompat.startForegroundService(getTabActivity(fragment), intent!!)
            // After the launch the keypad is cleared and "times_break_taken" is set to 0.
            fragment.resetTimeInput()
            PreferenceManager.getDefaultSharedPreferences(getTabActivity(fragment)).edit().putInt("times_break_taken", 0).apply()
        }
    }

    /**Checks whether activity has an [overlay][Settings.canDrawOverlays] permission.
     * If device's [android version][Build.VERSION] is below [Build.VERSION_CODES.M], this method always returns 'true'.
     *
     * @return 'true' if overlay permission exists, 'false' otherwise.
     */
    fun hasOverlayPermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Settings.canDrawOverlays(mActivity)

        } else {
            true
        }
    }
}
