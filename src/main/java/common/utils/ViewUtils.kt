package common.utils

import android.app.Activity
import android.graphics.drawable.Drawable
import androidx.core.graphics.drawable.DrawableCompat
import com.google.android.gms.ads.AdView
import support.ads.AdHelper

/**
 * JvmStatic lets Java callers use these without INSTANCE.
 */
object ViewUtils {
    /** A banner of the app's banner unit, for an activity's ad holder. */
    @JvmStatic
    fun createBannerAdView(activity: Activity): AdView = AdHelper.createAdView(activity)

    @JvmStatic
    fun setTint(drawable: Drawable, color: Int) = DrawableCompat.setTint(drawable, color)
}
