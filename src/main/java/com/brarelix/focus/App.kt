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
        val savedRewardedTime = sharedPreferences.getLong("rewarded_time", 0)

        val currentTime = System.currentTimeMillis()
        // The age counts from the moment the reward was stored. A missing value reads as 0, which
        // always exceeds three hours and resets the flags.
        if (TimeUnit.MILLISECONDS.toHours(currentTime - savedRewardedTime) >= 3) {
            sharedPreferences
                .edit()
                .putLong("rewarded_time", 0L)
                .putBoolean("isRewardedActive", false)
                .apply()
        }
    }
}
