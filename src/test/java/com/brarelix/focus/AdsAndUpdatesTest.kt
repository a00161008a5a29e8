/*
 * Robolectric tests of ad removal and update checks, run through the real activities. They cover a
 * purchase that the check server refuses, and a rewarded ad that needs a connection and either
 * removes banners for three hours or offers a retry. They also cover an update check gated by 48
 * hours and by an already known newer version. Each test starts with installed version 1, remote
 * version 2, AsyncTask work run inline and local servers pointed at a fresh temporary folder.
 */
package com.brarelix.focus

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import androidx.viewpager.widget.ViewPager
import app.focus.timer.service.TimerOverlayService
import app.settings.SettingsFragment
import app.updates.UpdateChecker
import com.brarelix.focus.activities.RewardedAdActivity
import com.brarelix.focus.activities.SplashActivity
import com.brarelix.focus.activities.TabActivity
import com.brarelix.focus.activities.TimeUpActivity
import com.brarelix.focus.utils.update_helper.UpdateActivity
import com.google.android.gms.ads.AdView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.io.File
import java.lang.ref.WeakReference
import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AdsAndUpdatesTest {
    /**
     * A new folder is made for each test and deleted afterwards, so remote files never carry over
     * between tests.
     */
    @get:Rule
    val folder = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var servers: LocalServers

    @Before
    fun grantedDeviceWithLocalServers() {
        grantedDevice(app)
        // Installed version 1 against remote version 2 makes a newer version the default for every
        // test.
        app.getSharedPreferences("Version_Info", 0).edit().putInt("version", 1).apply()
        // onPostExecute is still posted to the main looper, so a test must idle before reading
        // results.
        ShadowPausedAsyncTask.overrideExecutor { it.run() } // background work runs at once
        remoteVersion(2)
        servers = LocalServers(folder.root).point()
    }

    /**
     * Runs even when a test fails, so the servers never outlive their test.
     */
    @After
    fun stopServers() = servers.close()

    /**
     * Writes the file that the update check reads, so the version_code written here is what the
     * app sees as the remote version.
     */
    private fun remoteVersion(code: Int) =
        File(folder.root, "app_updates/focus").apply { mkdirs() }.resolve("updater.json").writeText("""{"version_code": $code}""")


    /**
     * setup() drives the activity to resumed and visible; idling then lets posted work, such as
     * the update check, finish.
     */
    private fun tabs(): TabActivity = Robolectric.buildActivity(TabActivity::class.java).setup().get().also { idle() }

    /**
     * Page 1 of the pager holds the settings; single() throws unless exactly one SettingsFragment
     * is attached.
     */
    private fun settingsOf(tabs: TabActivity): SettingsFragment {
        tabs.findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        idle()
        return tabs.supportFragmentManager.fragments.filterIsInstance<SettingsFragment>().single()
    }

    /**
     * In the tests below, choice 0 buys and choice 1 starts a rewarded ad. performItemClick needs
     * a row view, so one is built from the list's adapter.
     */
    private fun chooseRemoveAds(tabs: TabActivity, choice: Int) {
        settingsOf(tabs).findPreference<Preference>("remove_ads")!!.performClick()
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        list.performItemClick(list.adapter.getView(choice, null, list), choice, 0)
        idle()
    }

    /**
     * Null when no snackbar is shown.
     */
    private fun snackbar(activity: Activity) = activity.findViewById<TextView>(R.id.snackbar_text)?.text?.toString()

    private fun updates() = app.getSharedPreferences("isAppUpdated", Context.MODE_PRIVATE)

    /**
     * Only direct children of the holder count, so an empty list means no banner.
     */
    private fun banner(holder: ViewGroup) = (0 until holder.childCount).map { holder.getChildAt(it) }.filterIsInstance<AdView>()

    @Test
    fun buyingIsUnpaidUntilAPurchaseArrivesWhichTheCheckServerRefuses() {
        val tabs = tabs()
        chooseRemoveAds(tabs, 0)
        assertFalse(tabs.getBillingProcessor().isPurchased("premium"))
        // The purchase comes back signed, but the check server's answer leaves the item unpaid,
        // shows "Error!" and keeps the banner.
        val purchase = Intent()
            .putExtra("INAPP_PURCHASE_DATA", """{"productId": "premium", "purchaseToken": "t1"}""")
            .putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl")
        tabs.getBillingProcessor().handleActivityResult(32459, Activity.RESULT_OK, purchase) // as the store answers
        val verifying = latestAlert()
        assertTrue(verifying.isShowing)
        // The verifying dialog closes once the check has answered.
        idle(1)
        assertFalse(verifying.isShowing)
        assertFalse(tabs.getBillingProcessor().isPurchased("premium"))
        assertEquals("Error!", snackbar(tabs))
        assertTrue(banner(tabs.findViewById(R.id.adViewHolder)).isNotEmpty())
    }

    @Test
    fun rewardedAdNeedsAConnection() {
        val tabs = tabs()
        // With no active network, choosing the rewarded ad shows the snackbar message checked
        // below.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        chooseRemoveAds(tabs, 1)
        idle(1)
        assertEquals("Internet Connection is not available", snackbar(tabs))
    }

    @Test
    fun watchedRewardedAdRemovesAdsEverywhereForThreeHours() {
        val tabs = tabs()
        assertTrue(banner(tabs.findViewById(R.id.adViewHolder)).isNotEmpty())
        chooseRemoveAds(tabs, 1)
        // The choice starts RewardedAdActivity for a result, and the test then builds that
        // activity from the same intent.
        val request = shadowOf(tabs).nextStartedActivityForResult
        assertEquals(RewardedAdActivity::class.java.name, request.intent.component!!.className)
        val rewarded = Robolectric.buildActivity(RewardedAdActivity::class.java, request.intent).setup().get()
        idle()
        assertEquals(View.GONE, rewarded.findViewById<View>(R.id.wait).visibility) // the ad is showing
        // Completion comes before closing, the order that earns the reward; the retry test below
        // closes without completing.
        rewarded.rewardedVideoAd.rewardedVideoAdListener!!.apply { onRewardedVideoCompleted(); onRewardedVideoAdClosed() }
        idle(2)
        assertTrue(rewarded.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(rewarded).resultCode)
        // Delivering the result empties the banner holder at once, and screens opened later come
        // up without a banner.
        shadowOf(tabs).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertEquals(0, tabs.findViewById<ViewGroup>(R.id.adViewHolder).childCount)

        val timeUp = Robolectric.buildActivity(TimeUpActivity::class.java).setup().get()
        assertEquals(0, timeUp.findViewById<ViewGroup>(R.id.adViewHolder).childCount)
        assertEquals(app.getString(R.string.remove_ads_active), settingsOf(tabs()).findPreference<Preference>("remove_ads")!!.summary)

        val rewardedStuff = app.getSharedPreferences("rewarded_stuff", 0)
        // 10,799,000 ms since the reward keeps it active, while 10,800,000 ms or more, the second
        // write, turns it off at the next App.onCreate.
        rewardedStuff.edit().putLong("rewarded_time", System.currentTimeMillis() - TimeUnit.HOURS.toMillis(3) + 1000).apply()
        (app as App).onCreate() // a second short of three hours
        assertTrue(rewardedStuff.getBoolean("isRewardedActive", false))
        rewardedStuff.edit().putLong("rewarded_time", System.currentTimeMillis() - TimeUnit.HOURS.toMillis(3)).apply()
        (app as App).onCreate()
        assertFalse(rewardedStuff.getBoolean("isRewardedActive", true))
    }

    @Test
    fun rewardedAdClosedEarlyOffersARetry() {
        val rewarded = Robolectric.buildActivity(RewardedAdActivity::class.java).setup().get()
        idle()
        // Closing without completion shows the retry row and stores no reward; tapping retry hides
        // the row again.
        rewarded.rewardedVideoAd.rewardedVideoAdListener!!.onRewardedVideoAdClosed()
        assertEquals(View.VISIBLE, rewarded.findViewById<View>(R.id.retryHolder).visibility)
        assertFalse(app.getSharedPreferences("rewarded_stuff", 0).getBoolean("isRewardedActive", false))
        rewarded.findViewById<View>(R.id.retry).performClick()
        assertEquals(View.GONE, rewarded.findViewById<View>(R.id.retryHolder).visibility)
    }

    @Test
    fun adsShowWhileNeitherBoughtNorRewarded() {
        val timeUp = Robolectric.buildActivity(TimeUpActivity::class.java).setup().get()
        idle()
        // single() requires exactly one banner in the holder.
        val ad = banner(timeUp.findViewById(R.id.adViewHolder)).single()
        assertEquals(View.VISIBLE, ad.visibility)
        assertEquals(1, ad.childCount) // the placeholder ad
    }

    @Test
    fun updateCheckStoresANewerVersionAtMostEvery48Hours() {
        // Remote 5 is newer than installed 1, so the first screen stores it along with a non-zero
        // lastCheck.
        remoteVersion(5)
        tabs()
        assertEquals(5, updates().getInt("version_code", 0))
        val lastCheck = updates().getLong("lastCheck", 0)
        assertNotEquals(0L, lastCheck)
        assertEquals(1, app.getSharedPreferences("urlList", 0).getInt("count", 0)) // the mirror is next

        // version_code is reset to 0 so that a check, if one ran, would show by storing 5 again.
        updates().edit().putInt("version_code", 0).apply()
        tabs() // within 48 hours: no check
        assertEquals(0, updates().getInt("version_code", 0))

        // Moving lastCheck 49 hours back passes the time gate, yet the known version 9 skips the
        // check and stays stored.
        updates().edit().putLong("lastCheck", lastCheck - TimeUnit.HOURS.toMillis(49)).putInt("version_code", 9).apply()
        tabs() // a newer version is already known: no check
        assertEquals(9, updates().getInt("version_code", 0))

        // The screen is gone before the answer comes: the check ends without a crash.
        val screen = WeakReference(ContextWrapper(app))
        UpdateChecker(screen.get()!!).execute()
        for (i in 1..50) if (screen.get() != null) System.gc()
        assertNull(screen.get())
        idle()
    }

    @Test
    fun olderOrEqualRemoteVersionsAreNotStored() {
        // Remote 1 equals the installed version and 0 is older; neither is stored, yet lastCheck
        // is still written. Clearing first removes lastCheck so that the 48-hour gate does not
        // skip the check.
        for (code in listOf(1, 0)) {
            remoteVersion(code)
            updates().edit().clear().apply()
            tabs()
            assertEquals(0, updates().getInt("version_code", 0))
            assertNotEquals(0L, updates().getLong("lastCheck", 0))
        }
    }

    @Test
    fun everyFifthLaunchOpensTheUpdateScreenWhenANewerVersionIsKnown() {
        updates().edit().putInt("version_code", 5).apply()
        // Five splash launches with version 5 known: the fourth opens UpdateActivity and every
        // other one opens TabActivity.
        val opened = (1..5).map {
            Robolectric.buildActivity(SplashActivity::class.java).setup()
            shadowOf(app).nextStartedActivity.component!!.className
        }
        assertEquals(List(3) { TabActivity::class.java.name } + UpdateActivity::class.java.name + TabActivity::class.java.name, opened)
        val update = Robolectric.buildActivity(UpdateActivity::class.java).setup().get()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // The store button starts a market link, and the dismissal that follows finishes the
        // update screen.
        assertEquals("market", shadowOf(app).nextStartedActivity.data!!.scheme)
        assertTrue(update.isFinishing)
    }
}
