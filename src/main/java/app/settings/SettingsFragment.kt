/*
 * Builds the settings screen from R.xml.preferences and wires each preference to a listener class,
 * passing itself so listeners can reach the host TabActivity and the cached preferences. Results
 * from the screens those listeners start come back through onActivityResult and
 * onRequestPermissionsResult, which set the matching checkbox from the actual system state. While
 * TimerOverlayService reports the lock on, onResume disables the whole screen and shows a notice
 * once. The receiver is registered in onResume and unregistered in onPause, so it listens only
 * while the fragment is resumed.
 */
package app.settings

import android.annotation.SuppressLint
import android.app.Activity
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationManagerCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import com.brarelix.focus.R
import com.brarelix.focus.activities.TabActivity
import app.focus.timer.service.TimerOverlayService
import app.rewards.RewardedStore
import com.anjlab.android.iab.v3.BillingProcessor

class SettingsFragment : PreferenceFragmentCompat() {

    /**
     * Assigned in onResume; onPause unregisters through it, so it relies on onResume having run
     * first.
     */
    lateinit var localBroadcastManager: LocalBroadcastManager
    var notificationPreference: CheckBoxPreference? = null
    var dismissNotificationPreference: CheckBoxPreference? = null
    /**
     * Reassigned in onCreate, onActivityCreated and onResume; the listener classes reach it
     * through getTabActivity.
     */
    lateinit var mActivity: TabActivity
    var screen: PreferenceScreen? = null
    var category: PreferenceCategory? = null
    var permissionPreference: CheckBoxPreference? = null
    /**
     * One receiver per fragment, so registering and unregistering always act on the same object.
     */
    private val receiver = ScreenEnableReceiver()

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        mActivity = activity as TabActivity
        super.onActivityCreated(savedInstanceState)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preferences, rootKey)
        screen = preferenceScreen
        category = findPreference("remove_ads_category")
        permissionPreference = findPreference("phone_state")
        notificationPreference = findPreference("silent_mode")
        dismissNotificationPreference = findPreference("dismiss_notifs")

        // The same listener class serves three preferences, each given a different first argument
        // from 0 to 2.
        permissionPreference?.onPreferenceChangeListener = ThemePreferenceListener(0, this)
        findPreference<Preference>("theme")?.onPreferenceChangeListener = ThemePreferenceListener(1, this)
        findPreference<Preference>("dark_theme")?.onPreferenceChangeListener = ThemePreferenceListener(2, this)
        dismissNotificationPreference?.onPreferenceChangeListener = NotificationAccessListener(this)
        notificationPreference?.onPreferenceChangeListener = DndPreferenceChangeListener(this)
        findPreference<Preference>("custom_text")?.onPreferenceClickListener = CustomTextListener(this)
        // PreferenceClickListener's modes, in order: 0 what's new ... 5 break time
        arrayOf("whats_new", "custom_rom", "remove_ads", "feedback", "break_limit", "custom_break_time")
            .forEachIndexed { mode, key -> findPreference<Preference>(key)?.onPreferenceClickListener = PreferenceClickListener(mode, this) }
        findPreference<Preference>("app_info")?.onPreferenceClickListener = IntentPreferenceClickListener(
            this, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${mActivity.packageName}"))
        )

        // A premium purchase removes the ads category outright; otherwise an active reward only
        // changes the remove_ads summary and leaves the category in place.
        if (BillingProcessor(mActivity, null, null).isPurchased(getString(R.string.sku_premium))) removeCategory()
        else if (RewardedStore(mActivity).isRewardActive())
            findPreference<Preference>("remove_ads")?.setSummary(R.string.remove_ads_active)
    }

    /** After a verified purchase there are no ads left to remove. */
    fun onPurchaseCompleted() {
        removeCategory()
    }

    fun removeCategory() {
        // Relies on screen and category having been cached by onCreatePreferences.
        screen!!.removePreference(category!!)
    }

    /**
     * isNotificationPolicyAccessGranted needs API 23, and request 1010 is started only from
     * DndPreferenceChangeListener's API 23 and later branches.
     */
    @SuppressLint("NewApi")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Back from the DND access settings screen
        if (requestCode == 1010 && notificationPreference != null) {
            val notificationManager = mActivity.getSystemService(
                Context.NOTIFICATION_SERVICE
            ) as NotificationManager
            notificationPreference!!.isChecked =
                notificationManager.isNotificationPolicyAccessGranted
        }
        // For request 111, a non-cancelable notice is shown, and the box is checked only if this
        // package is among the enabled notification listeners.
        if (requestCode == 111 && dismissNotificationPreference != null) {
            val dialog = AlertDialog.Builder(mActivity)
            dialog.apply {
                setCancelable(false)
                setTitle("Info.")
                setMessage(
                    "If Focus keeps crashing after Enabling the 'Dismiss Notification' feature, " +
                    "please disable this option.. \n\nThis option currently does not work properly with Custom Roms & Phones using them like Oppo, Vivo, RedMi etc."
                )
                setPositiveButton("Okay", null)
                show()
            }
            val enabledListenerPackages =
                NotificationManagerCompat.getEnabledListenerPackages(
                    mActivity
                )
            dismissNotificationPreference!!.isChecked =
                enabledListenerPackages.contains(mActivity.packageName)
        }
        // Back from the rewarded ad screen
        if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            mActivity.clearInterstitialAd()
            mActivity.destroyAdView()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Only the first grant result is read. An empty array, as after a cancelled request,
        // leaves the checkbox unchanged.
        if (requestCode == 999) {
            if (grantResults.isNotEmpty()) {
                permissionPreference?.isChecked =
                    grantResults[0] == PackageManager.PERMISSION_GRANTED
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Assigned before super.onCreate because PreferenceFragmentCompat.onCreate calls
        // onCreatePreferences, which already reads mActivity for the package URI and the billing
        // check.
        mActivity = activity as TabActivity
        super.onCreate(savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        localBroadcastManager.unregisterReceiver(receiver)
    }

    override fun onResume() {
        mActivity = activity as TabActivity
        super.onResume()
        val filter = IntentFilter()
        filter.addAction(mActivity.packageName + ".Enable_Fragments")
        localBroadcastManager = LocalBroadcastManager.getInstance(mActivity)
        localBroadcastManager.registerReceiver(receiver, filter)
        // isLockOn is read on every resume, so returning to the screen while the timer runs
        // disables it again.
        screen?.isEnabled = !TimerOverlayService.isLockOn()
        val preferences = mActivity.getSharedPreferences("disabledPreference", Context.MODE_PRIVATE)
        val isShown = preferences.getBoolean("isShown", false)
        // The notice appears only while locked and until DismissNoticeListener sets isShown, which
        // is kept in the separate "disabledPreference" file.
        if (TimerOverlayService.isLockOn() && !isShown) {
            val dialog = AlertDialog.Builder(mActivity)
            dialog.setTitle("Notice")
            dialog.setMessage("All the app wide settings are disabled until the timer goes off.")
            dialog.setPositiveButton("Okay", DismissNoticeListener(preferences))
            dialog.show()
        }
    }

    // Re-enables the settings screen when the Enable_Fragments broadcast arrives
    inner class ScreenEnableReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            // This only enables the screen; disabling it happens solely in onResume.
            screen?.isEnabled = true
        }

    }

    companion object {
        var isSettingsDisabled = false

        @JvmStatic
        fun getTabActivity(fragment: SettingsFragment): TabActivity {
            return fragment.mActivity
        }
    }
}
