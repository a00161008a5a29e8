/*
 * Starts the given intent from the fragment when the preference is tapped, and returns true to
 * mark the click as handled.
 */
package app.settings

import android.content.Intent
import androidx.preference.Preference

class IntentPreferenceClickListener(private val fragment: SettingsFragment, private val intent: Intent) : Preference.OnPreferenceClickListener {

    override fun onPreferenceClick(preference: Preference): Boolean {
        fragment.startActivity(intent)
        return true
    }
}
