/*
 * Keypad button handler for a TimerFragment. Mode 0 appends a zero and mode 1 deletes the last
 * digit of its timeString builder. Each mode refreshes the display only when the text actually
 * changed.
 */
package app.settings;

import android.view.View;

public final class KeypadClickListener implements View.OnClickListener {

    public final int mode;
    public final Object target;

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0: {
                TimerFragment timerFragment = (TimerFragment) this.target;

                // A zero is only appended after a first digit and while below the digit limit
                if (timerFragment.timeString.length() >= 1 && timerFragment.timeString.length() < timerFragment.timeDigits) {
                    // With timeDigits 4, "12" becomes "120". An empty entry stays empty, so input
                    // never starts with zero, and "1234" is left as is.
                    timerFragment.timeString.append(0);
                    timerFragment.updateTimeDisplay();
                }
                return;
            }

            case 1: {
                TimerFragment timerFragment = (TimerFragment) this.target;

                // Delete on an empty entry does nothing, which avoids calling deleteCharAt(-1).
                if (timerFragment.timeString.length() > 0) {
                    StringBuilder sb = timerFragment.timeString;

                    sb.deleteCharAt(sb.length() - 1);
                    timerFragment.updateTimeDisplay();
                }
                return;
            }

            default:
                throw new NullPointerException();
        }
    }

    public KeypadClickListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }
}
