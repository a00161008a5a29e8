package support.ads

import android.content.Context
import android.view.View
import com.brarelix.focus.R
import com.google.android.gms.ads.AdView

/**
 * Banners of the overlays.
 */
object AdHelper {
    @JvmStatic
    fun createAdView(context: Context): AdView = AdView(context).apply {
        // Only the unit id is set here; size and loading are left to the caller.
        adUnitId = context.getString(R.string.admob_banner_ad_unit)
    }

    /** Keeps the overlay's ad holder, when it has one, above the overlay's other views. */
    @JvmStatic
    fun prepare(view: View) {
        view.findViewById<View>(R.id.adViewHolder)?.bringToFront()
    }
}
