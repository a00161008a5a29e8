/*
 * Routes each launch to PermissionActivity, UpdateActivity or TabActivity and then finishes. It
 * first advances a launch counter that cycles from 1 to 4 and back to 0, and it checks the
 * permissions that apply to the device's API level. When those permissions are granted and the
 * counter reads 4, it compares a stored available version code with the running one and opens
 * UpdateActivity only if the stored code is nonzero and higher.
 */
package com.brarelix.focus.activities

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import app.ui.ThemedActivity
import com.brarelix.focus.utils.update_helper.UpdateActivity

class SplashActivity : ThemedActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val preferences = getSharedPreferences("shouldShowUpdate", Context.MODE_PRIVATE)
        var launchCount = preferences.getInt("shouldShow", 0)
        // The counter cycles 0→1→2→3→4→0; for example, a stored 3 becomes 4 and triggers the
        // update check below, so the check runs on one launch in five.
        launchCount = if (launchCount >= 4) 0 else launchCount + 1
        preferences.edit().putInt("shouldShow", launchCount).apply()

        // API 23–25 requires only the overlay grant, below 23 nothing is required, and 26 and
        // above also requires notification-listener access, matching PermissionActivity's rules.
        val hasPermissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Settings.canDrawOverlays(this)
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            true
        } else {
            Settings.canDrawOverlays(this) && NotificationManagerCompat.getEnabledListenerPackages(this).contains(packageName)
        }

        if (hasPermissions) {
            // This re-reads the value written just above; apply() updates the in-memory
            // preferences immediately, so it sees the new count.
            if (getSharedPreferences("shouldShowUpdate", Context.MODE_PRIVATE).getInt("shouldShow", 0) == 4) {
                val updatePrefs = getSharedPreferences("isAppUpdated", Context.MODE_PRIVATE)
                val availableAppVersionCode = updatePrefs.getInt("version_code", 0)
                val runningAppVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    val packageInfo: PackageInfo = packageManager.getPackageInfo(packageName, 0)
                    // toInt() keeps only the low 32 bits of the long version code.
                    packageInfo.longVersionCode.toInt()
                } else {
                    val packageInfo: PackageInfo = packageManager.getPackageInfo(packageName, 0)
                    packageInfo.versionCode
                }
                // Zero is the default when no version code is stored, so the comparison is skipped
                // and TabActivity opens.
                if (availableAppVersionCode != 0) {
                    if (availableAppVersionCode > runningAppVersionCode) {
                        startActivity(Intent(this, UpdateActivity::class.java))
                        finish()
                        return
                    }
                }
            }
            startActivity(Intent(this, TabActivity::class.java))
            finish()
        } else {
            startActivity(Intent(this, PermissionActivity::class.java))
            finish()
        }
    }
}
