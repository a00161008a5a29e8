/*
 * Type 0 hides a TextView, and type 1 starts a break on a BigTimerOverlay; obj must match, or its
 * cast throws.
 */
package com.brarelix.focus.services.local.screens

import android.view.View
import android.widget.TextView

class BreakRunnable(private val type: Int, private val obj: Any) : Runnable {
    override fun run() {
        when (type) {
            0 -> (obj as TextView).visibility = View.GONE
            1 -> BigTimerOverlay.dismissOverlay(obj as BigTimerOverlay, true)
        }
    }
}
