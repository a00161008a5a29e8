/*
 * Preference change handler for a SettingsFragment, with behaviour chosen by mode. Mode 0 accepts
 * the change only once READ_PHONE_STATE is granted; otherwise it requests that permission with
 * code 999 and rejects the new value. Modes 1 and 2 accept the change and restart the tab activity
 * through ChangingThemeActivity.
 */
package app.settings;

import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;

import com.brarelix.focus.R;
import com.brarelix.focus.activities.ChangingThemeActivity;

public final class ThemePreferenceListener implements Preference.OnPreferenceChangeListener {
    public final int mode;
    public final Object target;


    @Override
    public final boolean onPreferenceChange(Preference preference, Object obj) {
        switch (this.mode) {
            case 0:
                FragmentActivity activity = ((SettingsFragment) this.target).getActivity();
                // getActivity is null while the fragment is detached, and that case throws before
                // any permission check.
                if (activity == null) {
                    throw new NullPointerException();
                }

                // The change is rejected until the phone state permission is granted
                if (ContextCompat.checkSelfPermission(activity, "android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED) {
                    ((SettingsFragment) this.target).requestPermissions(new String[]{"android.permission.READ_PHONE_STATE"}, 999);
                    // Returning false keeps the old value, so the user must change the setting
                    // again after granting.
                    return false;
                }
                return true;
            case 1:
            case 2:
                // The new value in obj is not read here; returning true lets the preference store
                // it.
                Intent intent = new Intent(SettingsFragment.getTabActivity((SettingsFragment) this.target), ChangingThemeActivity.class);
                ((SettingsFragment) this.target).startActivity(intent);
                SettingsFragment.getTabActivity((SettingsFragment) this.target).finish();
                // The transition is set right after finish so that it applies to this activity
                // switch.
                SettingsFragment.getTabActivity((SettingsFragment) this.target).overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_enter);
                return true;
            default:
                throw new NullPointerException();
        }
    }

    public ThemePreferenceListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }
}
