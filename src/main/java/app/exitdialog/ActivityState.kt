/*
 * Bundles an activity, three counters and nullable preferences that SuggestionListener reads and
 * fills.
 */
package app.exitdialog

import android.app.Activity
import android.content.SharedPreferences

class ActivityState(val mActivity: Activity) {
    var countA = 0
    var countB = 0
    var countD = 0
    var prefs: SharedPreferences? = null
}
