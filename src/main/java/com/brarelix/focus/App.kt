package com.brarelix.focus

import android.app.Application
import com.google.android.gms.ads.MobileAds
import java.util.concurrent.TimeUnit

class App : Application() {
    override fun onCreate() {
        super.onCreate()

        // Initialize the Mobile Ads SDK
        MobileAds.initialize(this)

        /* Check if the rewarded time is at least 3 hours old
         * if so, reset it and set isRewardedActive = false
         */
        val sharedPreferences = getSharedPreferences("rewarded_stuff", MODE_PRIVATE)
        val savedRewardedTimeInHour = TimeUnit.MILLISECONDS.toHours(
            sharedPreferences.getLong("rewarded_time", 0)
        )

        val currentTimeInHours = TimeUnit.MILLISECONDS.toHours(
            System.currentTimeMillis()
        )
        // Both times are truncated to whole hours before subtracting, so the window is measured in
        // hour buckets: a reward saved at 10:59 counts as one hour old at 11:00. A missing value
        // reads as 0, which always exceeds three hours and resets the flags.
        if ((currentTimeInHours - savedRewardedTimeInHour) >= 3) {
            sharedPreferences
                .edit()
                .putLong("rewarded_time", 0L)
                .putBoolean("isRewardedActive", false)
                .apply()
        }
    }
}
