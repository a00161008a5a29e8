/*
 * Exposes whether a rewarded video reward is active, read from the private "rewarded_stuff"
 * preferences.
 */
package app.rewards

import android.content.Context
import android.content.SharedPreferences

/**
 *
 * Stores information about Rewarded Video.
 * */
class RewardedStore(context: Context) {
    private val prefs = context.getSharedPreferences("rewarded_stuff", Context.MODE_PRIVATE)

    /**
     * Returns false when the flag has never been written.
     */
    fun isRewardActive() = prefs.getBoolean("isRewardedActive", false)
}
