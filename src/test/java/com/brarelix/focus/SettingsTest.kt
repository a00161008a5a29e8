/*
 * Drives the preference screen on the Settings tab. Each test opens TabActivity on page 1, finds
 * the SettingsFragment, clicks or sets preferences by key, and checks stored values, the dialogs
 * opened and the activities launched. Input dialogs are filled through their ed_pref field, and
 * grant round trips go through the Device helper. open() replaces tabs and fragment, so a test
 * that reopens the screen reads the new instance.
 */
package com.brarelix.focus

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import androidx.viewpager.widget.ViewPager
import app.focus.timer.service.TimerOverlayService
import app.settings.AboutAppFragment
import app.settings.SettingsFragment
import com.brarelix.focus.activities.ChangingThemeActivity
import com.brarelix.focus.activities.TabActivity
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val settings get() = PreferenceManager.getDefaultSharedPreferences(app)
    private lateinit var tabs: TabActivity
    private lateinit var fragment: SettingsFragment

    @Before
    fun openSettings() {
        grantedDevice(app)
        app.getSharedPreferences("Version_Info", 0).edit().putInt("version", 1).apply() // no "Whats New"
        open()
    }

    private fun open() {
        tabs = Robolectric.buildActivity(TabActivity::class.java).setup().get()
        // Page 1 is Settings; idling lets the pager attach the fragment before it is looked up.
        tabs.findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        idle(0)
        fragment = tabs.supportFragmentManager.fragments.filterIsInstance<SettingsFragment>().single()
    }


    /**
     * The !! fails the test at once when a key has no preference; the purchase test calls
     * findPreference directly because it expects null.
     */
    private fun <T : Preference> pref(key: String): T = fragment.findPreference<T>(key)!!

    private fun click(key: String) = pref<Preference>(key).performClick()

    private fun dialog() = latestAlert()


    private fun title() = dialog().findViewById<android.widget.TextView>(R.id.alertTitle)!!.text.toString()

    private fun AlertDialog.type(text: String) = findViewById<EditText>(R.id.ed_pref)!!.setText(text)

    @Test
    fun themeChangeRestartsIntoTheNewStyle() {
        val theme = pref<ListPreference>("theme")
        // Theme "3" is accepted and finishes the current tabs; a second later
        // ChangingThemeActivity starts a new TabActivity with a purple accent and the logo_purple
        // About logo.
        assertTrue(theme.callChangeListener("3"))
        theme.value = "3"
        assertTrue(tabs.isFinishing)
        val changing = shadowOf(app).nextStartedActivity
        assertEquals(ChangingThemeActivity::class.java.name, changing.component!!.className)
        Robolectric.buildActivity(ChangingThemeActivity::class.java, changing).setup()
        idle(1)
        val restarted = shadowOf(app).nextStartedActivity
        assertEquals(TabActivity::class.java.name, restarted.component!!.className)
        val purple = Robolectric.buildActivity(TabActivity::class.java, restarted).setup().get()
        assertEquals(app.getColor(R.color.purple), purple.getAccentColor())
        purple.findViewById<ViewPager>(R.id.viewPager).currentItem = 2
        idle(0)
        val about = purple.supportFragmentManager.fragments.filterIsInstance<AboutAppFragment>().single()
        val logo = about.requireView().findViewById<ImageView>(R.id.circleImageView).drawable
        assertEquals(R.drawable.logo_purple, shadowOf(logo).createdFromResId)
    }

    @Test
    fun lockOptionsAreStoredUnderTheKeysTheCodeReads() {
        // overlay_type is set only if its change listener allows it. One click flips each switch,
        // and recommendations ends false, so it starts on.
        pref<ListPreference>("overlay_type").apply { if (callChangeListener("2")) value = "2" }
        for (key in listOf("hardMode", "hide_all_ui", "recommendations")) pref<CheckBoxPreference>(key).performClick()
        assertEquals("2", settings.getString("overlay_type", "0"))
        assertTrue(settings.getBoolean("hardMode", false))
        assertTrue(settings.getBoolean("hide_all_ui", false))
        assertFalse(settings.getBoolean("recommendations", true))
    }

    @Test
    fun notificationTitleRefusesEmptyAndSavesATitle() {
        click("custom_text")
        val dialog = dialog()
        // Blank text is refused, and the dialog stays open with the error; a real title closes it
        // and is stored under val in custom_text.
        dialog.type("  ")
        dialog.press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(dialog.isShowing)
        assertEquals("This cannot be set Empty!", dialog.findViewById<TextInputLayout>(R.id.input_layout_name)!!.error)
        dialog.type("Study time")
        dialog.press(DialogInterface.BUTTON_POSITIVE)
        assertFalse(dialog.isShowing)
        assertEquals("Study time", app.getSharedPreferences("custom_text", Context.MODE_PRIVATE).getString("val", ""))
    }

    @Test
    fun breakDialogsRefuseOutOfRangeAndSaveOrDefault() {
        click("break_limit")
        var dialog = dialog()
        // 0 and 7 are out of range, so the positive button is disabled and an error is shown; 3 is
        // saved.
        for (refused in listOf("0", "7")) {
            dialog.type(refused)
            assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled)
            assertNotNull(dialog.findViewById<TextInputLayout>(R.id.input_layout_name)!!.error)
        }
        dialog.type("3")
        dialog.press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(3, settings.getInt("break_limit", 5))

        click("custom_break_time")
        dialog = dialog()
        // The break time starts at 30; 75 disables saving, and an empty field saves 30.
        assertEquals("30", dialog.findViewById<EditText>(R.id.ed_pref)!!.text.toString())
        dialog.type("75")
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled)
        dialog.type("")
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled)
        dialog.press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(30, settings.getInt("custom_break_time", 0))
    }

    @Test
    fun phoneStateSwitchWaitsForThePermission() {
        val phone = pref<CheckBoxPreference>("phone_state")
        // Without the permission, the click leaves the switch off and requests READ_PHONE_STATE,
        // and a granted result turns it on; with the permission held, a click turns it off.
        phone.performClick()
        assertFalse(phone.isChecked)
        val request = shadowOf(tabs).lastRequestedPermission
        assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions.single())
        tabs.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(phone.isChecked)
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        phone.performClick()
        assertFalse(phone.isChecked)
    }

    @Test
    fun notificationAccessSwitchFollowsTheGrantOnReturn() {
        Device.grantNotificationAccess(app, false)
        val dismiss = pref<CheckBoxPreference>("dismiss_notifs")
        // With access revoked, the click leaves the switch off and opens a dialog; after the grant
        // round trip the switch is on.
        dismiss.performClick()
        assertFalse(dismiss.isChecked)
        dialog().press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(Device.allowAndReturn(tabs))
        assertTrue(dismiss.isChecked)
    }

    @Test
    fun silentModeSwitchFollowsTheDndGrantOnReturn() {
        val silent = pref<CheckBoxPreference>("silent_mode")
        // The switch stays off until the policy-access screen, opened for a result, returns with
        // the grant; a further click turns it off.
        silent.performClick()
        assertFalse(silent.isChecked)
        dialog().press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(tabs).peekNextStartedActivityForResult().intent.action)
        assertTrue(Device.allowAndReturn(tabs))
        assertTrue(silent.isChecked)
        silent.performClick()
        assertFalse(silent.isChecked)
    }

    @Test
    fun infoPreferencesOpenTheirDialogsAndScreens() {
        // Info entries open their dialogs; feedback wraps an email of type message/rfc822 in a
        // chooser, and remove_ads lists two options.
        click("whats_new")
        assertEquals("Whats New", title())
        click("custom_rom")
        assertEquals("Custom OS Info.", title())
        click("feedback")
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val email = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("message/rfc822", email.type)
        click("app_info")
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)
        click("remove_ads")
        assertEquals(2, dialog().listView.adapter.count)
    }

    @Test
    fun screenIsDisabledWhileALockIsOnWithANoticeShownOnce() {
        TimerOverlayService::class.java.getDeclaredField("lockOn").apply { isAccessible = true }.setBoolean(null, true) // a lock is on
        // Reopened with the flag set, the screen is disabled and shows a notice once. Its OK is
        // recorded under disabledPreference, so a reopen adds no dialog, and the
        // <package>.Enable_Fragments local broadcast enables the screen again.
        open()
        assertFalse(fragment.preferenceScreen.isEnabled)
        dialog().press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(app.getSharedPreferences("disabledPreference", 0).getBoolean("isShown", false))
        val notices = ShadowDialog.getShownDialogs().size
        open()
        assertEquals(notices, ShadowDialog.getShownDialogs().size)
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("${app.packageName}.Enable_Fragments"))
        idle(0)
        assertTrue(fragment.preferenceScreen.isEnabled)
    }

    @Test
    fun aPurchaseRemovesTheRemoveAdsCategory() {
        // A completed purchase removes the remove_ads preference.
        fragment.onPurchaseCompleted()
        assertNull(fragment.findPreference<Preference>("remove_ads"))
    }
}
