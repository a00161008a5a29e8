/*
 * An empty, immersive full-screen activity that stays open until a local broadcast with action
 * "<packageName>.CloseDummyActivity" arrives, and then finishes. When started with the extra
 * showDialog set to true, it shows a message about the overlay permission, with a Search button
 * that opens a web search for the device maker and model. System bars are hidden in onCreate and
 * hidden again whenever the window regains focus. On KitKat and later, a listener also restores
 * the flags when fullscreen is cleared. The receiver registered in onCreate is unregistered in
 * onDestroy.
 */
package com.brarelix.focus.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
import android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
import android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
import android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
import android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
import android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.ui.ThemedActivity

class DummyActivity : ThemedActivity() {
    /**
     * Assigned in onCreate and used again in onDestroy, so registration and unregistration go
     * through the same manager.
     */
    private lateinit var localBroadcastManager: LocalBroadcastManager
    /**
     * One receiver instance is kept so that onDestroy unregisters the exact object that onCreate
     * registered.
     */
    private val closeReceiver = CloseReceiver()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val intentFilter = IntentFilter()
        intentFilter.apply {
            // The action is prefixed with the package name, so a sender must build the same string
            // for this activity to close.
            addAction("$packageName.CloseDummyActivity")
        }

        localBroadcastManager = LocalBroadcastManager.getInstance(this)
        localBroadcastManager.registerReceiver(closeReceiver, intentFilter)

        if(intent != null) {
            // A missing extra or a null intent reads as false, and then no dialog appears.
            val isToShowDialog = intent.getBooleanExtra("showDialog", false)
            if (isToShowDialog) {

                val helpfulMessage = "There seems to be a Security Issue, imposed by your phone's manufacturer that is " +
                        "not allowing Focus to draw Overlay over other apps.\n\nYou can either search for 'Draw over other " +
                        "Apps Permission, Overlay Permission, Floating Window or Pop Up Window Permission' in your phone's Settings " +
                        "App & enable it for Focus App or" +
                        "click the button below to search how to enable 'Draw over other Apps' permission for your phone Model."
                val finalSearchUrl = "https://google.com/search?q=enable+floating+window+permission+in+${Build.MANUFACTURER}+${Build.MODEL}"
                val builder = AlertDialog.Builder(this).apply {
                    setMessage(helpfulMessage)
                    // Search opens the query URL with ACTION_VIEW, then dismisses the dialog and
                    // finishes this activity. The dialog has no other button.
                    setPositiveButton("Search") { dialog, _ ->
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(finalSearchUrl)))
                        dialog.dismiss()
                        finish()
                    }
                }
                builder.show()
            }
        }

        // From KitKat on, IMMERSIVE_STICKY is added, so bars revealed by a swipe hide again by
        // themselves. Older builds get the same flags without it.
        val uiOptions = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            SYSTEM_UI_FLAG_FULLSCREEN or
                    SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        } else {
            SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    SYSTEM_UI_FLAG_FULLSCREEN
        }

        // The initial flags and the listener are set only from KitKat on. On older builds the
        // flags are applied only in onWindowFocusChanged.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.decorView.systemUiVisibility = uiOptions
            window.decorView.setOnSystemUiVisibilityChangeListener(
                SystemUiVisibilityListener(
                    window.decorView, uiOptions
                )
            )
        }
    }

    /**
     * When the system reports that the fullscreen bit is cleared, the stored flags are put back.
     * The constructor's visibility is read as this.visibility because the callback parameter has
     * the same name.
     */
    private class SystemUiVisibilityListener(private val view: View, private val visibility: Int) : View.OnSystemUiVisibilityChangeListener {
        override fun onSystemUiVisibilityChange(visibility: Int) {
            if((visibility and SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                view.systemUiVisibility = this.visibility
            }
        }
    }

    /**
     * An inner class, so that finish() closes the enclosing activity. The intent's contents are
     * ignored.
     */
    inner class CloseReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onCreate, so no receiver stays registered after the
        // activity is gone.
        localBroadcastManager.unregisterReceiver(closeReceiver)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Reapplied each time focus returns, for example after the dialog closes. This is the only
        // place the flags are set below KitKat.
        if(hasFocus) {
            val uiOptions = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                SYSTEM_UI_FLAG_FULLSCREEN or
                        SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            } else {
                SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        SYSTEM_UI_FLAG_FULLSCREEN
            }
            window.decorView.systemUiVisibility = uiOptions
        }
    }
}
