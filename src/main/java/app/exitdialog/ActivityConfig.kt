/*
 * Holds an activity together with three integer counters and an optional preferences handle.
 */
package app.exitdialog

import android.app.Activity
import android.content.SharedPreferences

class ActivityConfig(@JvmField val activity: Activity) {
    var countA = 0
    var countB = 0
    var countD = 0
    @JvmField var prefs: SharedPreferences? = null
}
