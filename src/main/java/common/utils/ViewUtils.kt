package common.utils

import android.app.Activity
import android.graphics.drawable.Drawable
import androidx.core.graphics.drawable.DrawableCompat
import com.brarelix.focus.R
import com.google.android.gms.ads.AdView

object ViewUtils {
    /** A banner of the app's banner unit, for an activity's ad holder. */
    @JvmStatic
    fun createBannerAdView(activity: Activity): AdView = AdView(activity).apply {
        adUnitId = activity.getString(R.string.admob_banner_ad_unit)
    }

    @JvmStatic
    fun setTint(drawable: Drawable, color: Int) = DrawableCompat.setTint(drawable, color)
}
