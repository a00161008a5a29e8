package com.brarelix.focus

import android.app.Application
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import app.focus.timer.service.TimerOverlayService
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** A new process on a device that has given the app both grants: no lock is on. */
fun grantedDevice(app: Application) {
    // lockOn is a static field that outlives each test in the same JVM, so it is cleared by
    // reflection before the device boots.
    TimerOverlayService::class.java.getDeclaredField("lockOn").apply { isAccessible = true }.setBoolean(null, false)
    Device.boot(app)
    Device.grantOverlay(true)
    Device.grantNotificationAccess(app, true)
}

/**
 * With 0 seconds this runs only the main-loop tasks already due. Larger values move the looper
 * clock forward that far.
 */
fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

fun latestAlert() = ShadowDialog.getLatestDialog() as AlertDialog

/** Presses a dialog button; the dialog runs its listener on the next pass of the main loop. */
fun AlertDialog.press(button: Int) {
    getButton(button).performClick()
    idle()
}
