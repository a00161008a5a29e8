/*
 * Shows a dialog whose button opens the app's store page. The activity finishes whenever the
 * dialog is dismissed, whether by the button or otherwise.
 */
package com.brarelix.focus.utils.update_helper

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import app.ui.ThemedActivity
import com.brarelix.focus.R

/**
 * Tells that a newer version exists and opens its store page.
 */
class UpdateActivity : ThemedActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AlertDialog.Builder(this)
            .setMessage(R.string.update_available)
            .setPositiveButton(R.string.update) { _, _ ->
                try {
                    // The market scheme opens a store app; when no app handles it,
                    // ActivityNotFoundException leads to the store's web page instead.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
                } catch (e: ActivityNotFoundException) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
                }
            }
            .setOnDismissListener { finish() }
            .show()
    }
}
