package app.animation

import android.view.View

/**
 *
 * A General '[DoubleTapListener]' class to deal with double taps.
 * Calls [onDoubleTap] when two clicks come within 300 ms of each other, [onSingleTap] otherwise.
 *
 */

abstract class DoubleTapListener : View.OnClickListener {
    /**
     * Starts at 0, so the first click is never seen as a double tap.
     */
    private var lastClickTime: Long = 0
    
    override fun onClick(view: View?) {
        val clickTime = System.currentTimeMillis()
        
        // Wall-clock time; a clock change can produce a false or missed double tap.
        if (clickTime - lastClickTime < 300) {
            onDoubleTap(view)
        } else {
            onSingleTap(view)
        }

        // Updated even after a double tap, so a third quick click fires onDoubleTap again.
        lastClickTime = clickTime
    }


    abstract fun onDoubleTap(v: View?)

    abstract fun onSingleTap(v: View?)
}
