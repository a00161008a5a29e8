/*
 * Stand-in for Crashlytics (not served): log() keeps the message in the app's log.
 */
package com.crashlytics.android

import android.util.Log

object Crashlytics {
    @JvmStatic
    fun log(message: String) {
        // The library keeps this only for crash reports, not the Android log.
        Log.w("Crashlytics", message)
    }
}
