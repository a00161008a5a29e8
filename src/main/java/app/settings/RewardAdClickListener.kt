/*
 * Handles a choice dialog. Item 0 starts a purchase through the tab activity. Any other item opens
 * RewardedAdActivity for a result when a network is connected, and otherwise shows a snackbar. The
 * dialog is dismissed in every case.
 */
package app.settings

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import com.brarelix.focus.activities.RewardedAdActivity

class RewardAdClickListener(private val fragment: SettingsFragment) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        if (which == 0) SettingsFragment.getTabActivity(fragment).startPurchase()
        else {
            val manager = fragment.mActivity.getSystemService(
                Context.CONNECTIVITY_SERVICE
            ) as ConnectivityManager
            val networkInfo = manager.activeNetworkInfo
            // activeNetworkInfo is null when there is no default network, so both null and
            // not-connected fall through to the snackbar.
            if (networkInfo != null && networkInfo.isConnected) {
                // Code 101 matches SettingsFragment.onActivityResult, which clears the
                // interstitial and the ad view on RESULT_OK.
                fragment.startActivityForResult(
                    Intent(
                        SettingsFragment.getTabActivity(
                            fragment
                        ), RewardedAdActivity::class.java
                    ), 101
                )
            } else {
                SettingsFragment.getTabActivity(fragment).showSnackbar(
                    "Internet Connection is not available",
                    false
                )
            }
        }
        dialog.dismiss()
    }
}
