/*
 * Long-pressing backspace clears every typed digit through TimerFragment.clearTimeInput and
 * consumes the event.
 */
package app.settings

import android.view.View

class BackspaceLongClickListener(val fragment: TimerFragment): View.OnLongClickListener {
    override fun onLongClick(view: View?): Boolean {
        TimerFragment.clearTimeInput(fragment)
        return true
    }
}
