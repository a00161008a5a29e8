/*
 * Each keypad digit button appends its digit to the fragment's time string, then refreshes the
 * display; presses after timeDigits (4) digits are ignored.
 */
package app.settings

import android.view.View

class DigitClickListener(val fragment: TimerFragment, val digit: Int): View.OnClickListener {
    override fun onClick(view: View?) {
        val timeLen: Int = fragment.timeString.length
        if (timeLen < fragment.timeDigits) {
            fragment.timeString.append(digit)
            fragment.updateTimeDisplay()
        }
    }
}
