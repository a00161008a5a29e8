/*
 * Checks the gate that sends a device without the overlay and notification-access grants to
 * PermissionActivity and one with both to TabActivity. Setup only boots the device, so each test
 * grants what it needs through Device. next() skips queued intents that name no component and
 * starts the first explicit one, so only an activity launch counts. The gate tests press its
 * buttons, return with grants and read the result after three idled seconds.
 */
package com.brarelix.focus

import android.app.Activity
import android.os.Looper
import android.widget.Button
import androidx.viewpager.widget.ViewPager
import com.brarelix.focus.activities.PermissionActivity
import com.brarelix.focus.activities.TabActivity
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PermissionGateTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun boot() = Device.boot(app)

    private fun next(): Activity {
        var intent = shadowOf(app).nextStartedActivity
        // If the queue empties first, nextStartedActivity returns null and the loop fails the
        // test.
        while (intent.component == null) intent = shadowOf(app).nextStartedActivity
        return Device.start(intent).get()
    }

    @Test
    fun freshDeviceIsSentToThePermissionGate() {
        Device.launch(app)
        assertTrue(next() is PermissionActivity)
    }

    @Test
    fun grantedDeviceOpensTheThreeTabs() {
        Device.grantOverlay(true)
        Device.grantNotificationAccess(app, true)
        Device.launch(app)
        val tabs = next() as TabActivity
        assertEquals(3, tabs.findViewById<TabLayout>(R.id.tabLayout).tabCount)
        assertEquals(3, tabs.findViewById<ViewPager>(R.id.viewPager).adapter!!.count)
    }

    @Test
    fun returningWithBothGrantsMarksTheButtonsAndOpensTabs() {
        val gate = Device.start(android.content.Intent(app, PermissionActivity::class.java)).get()
        // Each button goes out to the system screen and allowAndReturn comes back granted; the
        // overlay button then reads granted and is disabled, and the gate hands over to
        // TabActivity.
        gate.findViewById<Button>(R.id.overlay_button).performClick()
        assertTrue(Device.allowAndReturn(gate))
        gate.findViewById<Button>(R.id.notif_button).performClick()
        assertTrue(Device.allowAndReturn(gate))
        idle(3)
        val overlay = gate.findViewById<Button>(R.id.overlay_button)
        assertEquals(gate.getString(R.string.granted), overlay.text.toString())
        assertFalse(overlay.isEnabled)
        assertTrue(gate.isFinishing)
        assertTrue(next() is TabActivity)
    }

    @Test
    fun returningWithoutAGrantShowsTheSnackbar() {
        val gate = Device.start(android.content.Intent(app, PermissionActivity::class.java)).get()
        // With only the overlay grant, the gate stays open, starts no explicit activity and asks
        // for all grants in a snackbar.
        gate.findViewById<Button>(R.id.overlay_button).performClick()
        assertTrue(Device.allowAndReturn(gate))
        idle(3)
        assertFalse(gate.isFinishing)
        assertNull(shadowOf(app).nextStartedActivity?.component)
        assertTrue(gate.findViewById<Button>(R.id.overlay_button).text.toString() == gate.getString(R.string.granted))
        assertEquals(gate.getString(R.string.grant_all_permissions), snackbarText(gate))
    }

    /**
     * Looks for the snackbar text inside the window's decor view; null when no snackbar is shown.
     */
    private fun snackbarText(activity: Activity): String? {
        val bar = activity.window.decorView.findViewById<android.widget.TextView>(R.id.snackbar_text)
        return bar?.text?.toString()
    }
}
