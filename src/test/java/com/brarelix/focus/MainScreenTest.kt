/*
 * Checks the main TabActivity: its tabs and back navigation, the prompts counted by launches, the
 * menu and notification history, the exit flow with and without ads, and the About colours. Every
 * test starts from a granted device. tabs() builds a fresh activity and idles so dialogs posted at
 * start appear, and each call counts as one launch toward the prompts. Dialogs are read from
 * ShadowDialog, latest first, and pressed through the shared press helper, which idles so a
 * listener has run before the next assertion.
 */
package com.brarelix.focus

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.focus.timer.service.TimerOverlayService
import app.notifications.NotificationList
import com.brarelix.focus.activities.NotificationListActivity
import com.brarelix.focus.activities.TabActivity
import com.google.android.material.tabs.TabLayout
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
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun boot() {
        grantedDevice(app)
    }


    /**
     * A stored version of 1 keeps Whats New from opening, so the dialogs seen are the ones under
     * test.
     */
    private fun seenBefore() = app.getSharedPreferences("Version_Info", 0).edit().putInt("version", 1).apply()

    private fun tabs(): TabActivity = Robolectric.buildActivity(TabActivity::class.java).setup().get().also { idle() }

    private fun dialog() = latestAlert()


    private fun AlertDialog.text(id: Int) = findViewById<TextView>(id)?.text?.toString()

    /**
     * Stores a reward starting now with the active flag on, the state in which exit recommends
     * apps instead of showing an ad.
     */
    private fun rewardActive() = app.getSharedPreferences("rewarded_stuff", 0).edit()
        .putLong("rewarded_time", System.currentTimeMillis()).putBoolean("isRewardedActive", true).apply()

    @Test
    fun tabsHaveIconsAndTitlesAndBackGoesToTheTabBefore() {
        seenBefore()
        val tabs = tabs()
        val layout = tabs.findViewById<TabLayout>(R.id.tabLayout)
        assertTrue((0..2).all { layout.getTabAt(it)!!.icon != null })
        val pager = tabs.findViewById<ViewPager>(R.id.viewPager)
        // Page 2 titles the toolbar About; back moves to page 1, Settings, instead of closing.
        pager.currentItem = 2
        assertEquals("About", tabs.findViewById<Toolbar>(R.id.toolbar).title)
        tabs.onBackPressed()
        assertEquals(1, pager.currentItem)
        assertEquals("Settings", tabs.findViewById<Toolbar>(R.id.toolbar).title)
    }

    @Test
    fun whatsNewLeadsToTheFirstRunPromptWhichMovesToSettingsOnce() {
        val tabs = tabs()
        // With no stored version, Whats New opens first; its OK leads to the first-run prompt,
        // whose OK moves the pager to Settings.
        val whatsNew = dialog()
        assertEquals("Whats New", whatsNew.text(R.id.alertTitle))
        whatsNew.press(DialogInterface.BUTTON_POSITIVE)
        val firstRun = dialog()
        assertTrue(firstRun.isShowing)
        firstRun.press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(1, tabs.findViewById<ViewPager>(R.id.viewPager).currentItem)
        val shown = ShadowDialog.getShownDialogs().size
        // Resetting the version brings Whats New back, but pressing it adds only that one dialog,
        // so the first-run prompt is not shown again.
        app.getSharedPreferences("Version_Info", 0).edit().putInt("version", 0).apply()
        tabs()
        dialog().press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size) // no second first-run prompt
    }

    @Test
    fun promptsComeAfterTheirLaunchCountsAndNeverAfterTheirNo() {
        seenBefore()
        // Four launches show nothing and the fifth asks for a rating. Its No sets neverRate; two
        // more launches, seven in all, bring the suggestion, whose positive button sets
        // neverSuggest; seven further launches show no dialog.
        repeat(4) { tabs() }
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())
        tabs()
        val rate = dialog()
        assertEquals("Enjoying Focus?", rate.text(R.id.alertTitle))
        rate.press(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(app.getSharedPreferences("rateThreshold", 0).getBoolean("neverRate", false))
        repeat(2) { tabs() }
        val suggestion = dialog()
        assertEquals("More From Me!", suggestion.text(R.id.alertTitle))
        suggestion.press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(app.getSharedPreferences("suggestionsThreshold", 0).getBoolean("neverSuggest", false))
        val shown = ShadowDialog.getShownDialogs().size
        repeat(7) { tabs() }
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun menuSharesAndOpensTheHistoryWhichDeletesEverything() {
        seenBefore()
        val list = app.getSharedPreferences("notifList", 0)
        // Two packages in the stored history string and a count of 2 make the history menu item,
        // id 1, appear.
        list.edit().putString("notif_list", "com.example.chat\u201a\u2017\u201acom.example.mail").apply()
        app.getSharedPreferences("notificationCount", 0).edit().putInt("count", 2).apply()
        val tabs = tabs()
        tabs.onOptionsItemSelected(RoboMenuItem(R.id.share))
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).nextStartedActivity.action)
        val menu = tabs.findViewById<Toolbar>(R.id.toolbar).menu
        assertNotNull(menu.findItem(1))
        tabs.onOptionsItemSelected(menu.findItem(1))
        val request = shadowOf(tabs).nextStartedActivityForResult
        assertEquals(NotificationListActivity::class.java.name, request.intent.component!!.className)

        // The history opens for a result and shows both entries after two idled seconds.
        val history = Robolectric.buildActivity(NotificationListActivity::class.java, request.intent).setup().get()
        idle(2)
        val recycler = history.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(2, recycler.adapter!!.itemCount)
        // Delete, once confirmed, empties the list, shows no_history, hides info and sets the
        // count to 0.
        history.onOptionsItemSelected(RoboMenuItem(R.id.delete))
        dialog().press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(0, recycler.adapter!!.itemCount)
        assertEquals(View.VISIBLE, history.findViewById<View>(R.id.no_history).visibility)
        assertEquals(View.GONE, history.findViewById<View>(R.id.info).visibility)
        assertEquals(0, app.getSharedPreferences("notificationCount", 0).getInt("count", -1))
        assertTrue(NotificationList(app).getNotifications().isEmpty())

        history.onBackPressed() // an interstitial first, while ads are on
        ShadowDialog.getLatestDialog().dismiss() // the user closes it
        idle()
        // Back finishes with RESULT_OK, and passing that result to the tabs removes the history
        // item.
        assertTrue(history.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(history).resultCode)
        shadowOf(tabs).receiveResult(request.intent, Activity.RESULT_OK, Intent())
        assertNull(menu.findItem(1))
    }

    @Test
    fun historyWithNothingSaysSo() {
        // With nothing stored, the empty state is shown.
        val history = Robolectric.buildActivity(NotificationListActivity::class.java).setup().get()
        idle(2)
        assertEquals(View.VISIBLE, history.findViewById<View>(R.id.no_history).visibility)
        assertEquals(View.GONE, history.findViewById<View>(R.id.info).visibility)
    }

    @Test
    fun exitShowsTheInterstitialThenTheNativeAdDialogAndStayKeepsTheApp() {
        seenBefore()
        val tabs = tabs()
        // Back first shows a dialog that is not an AlertDialog; once it is dismissed, the exit
        // dialog holds a view with id unified. No keeps the app, Yes finishes it.
        tabs.onBackPressed()
        val interstitial = ShadowDialog.getLatestDialog()
        assertFalse(interstitial is AlertDialog)
        interstitial.dismiss()
        idle()
        val exit = dialog()
        assertEquals("Sure to Exit?", exit.text(R.id.alertTitle))
        assertNotNull(exit.findViewById<View>(R.id.unified))
        exit.press(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(tabs.isFinishing)
        tabs.onBackPressed()
        ShadowDialog.getLatestDialog().dismiss()
        idle()
        dialog().press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(tabs.isFinishing)
    }

    @Test
    fun withoutAdsExitRecommendsUninstalledAppsInTurnOrAsksPlainly() {
        seenBefore()
        rewardActive()
        val tabs = tabs()
        // With the reward active, three backs name three different apps in turn, each dismissed
        // with No; with recommendations off the dialog carries only a message.
        val names = (1..3).map {
            tabs.onBackPressed()
            val exit = dialog()
            exit.text(R.id.app_name).also { exit.press(DialogInterface.BUTTON_NEGATIVE) }
        }
        assertEquals(listOf("Status Saver", "InSaver - Save DPs", "TexWalls!"), names)

        androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("recommendations", false).apply()
        tabs.onBackPressed()
        assertNull(dialog().text(R.id.app_name))
        assertEquals("Sure to Exit?", dialog().text(android.R.id.message))
    }

    @Test
    fun aboutShowsTheThemeLogoAndTheNameInTheDarkenedAccent() {
        seenBefore()
        val tabs = tabs()
        tabs.findViewById<ViewPager>(R.id.viewPager).currentItem = 2
        idle()
        val logo = tabs.findViewById<android.widget.ImageView>(R.id.circleImageView).drawable
        assertEquals(R.drawable.logo, shadowOf(logo).createdFromResId)
        // The name takes the accent blended 30% toward black, so each channel keeps 70% of its
        // value: a channel of 200 becomes 140.
        val expected = androidx.core.graphics.ColorUtils.blendARGB(tabs.getAccentColor(), android.graphics.Color.BLACK, 0.3f)
        assertEquals(expected, tabs.findViewById<TextView>(R.id.name).currentTextColor)
    }
}
