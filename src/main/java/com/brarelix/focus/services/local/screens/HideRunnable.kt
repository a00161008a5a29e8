/*
 * Hides the given TextView when run; showInfoBriefly posts it with a 5 s delay.
 */
package com.brarelix.focus.services.local.screens

import android.view.View
import android.widget.TextView

class HideRunnable(private val view: TextView) : Runnable {
    override fun run() {
        view.visibility = View.GONE
    }
}
