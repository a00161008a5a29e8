/*
 * Shows the about screen. Once the view exists, it picks a logo drawable from the "theme" string
 * in the default shared preferences and gives the circular image a shadow and a fitted size. It
 * then colours the name text with the host activity's accent colour, darkened toward black.
 * Preferences are read once per view creation, so a theme change appears only when the view is
 * rebuilt.
 */
package app.settings

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import com.brarelix.focus.R
import com.brarelix.focus.activities.TabActivity
import com.brarelix.focus.utils.ui.CircleImageView

class AboutAppFragment : Fragment(R.layout.fragment_about_app) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(view.context)
        val activeTheme = sharedPreferences.getString("theme", "0")
        // "0", a missing key or any unlisted value falls through to the default logo.
        val drawableId = when (activeTheme) {
            "1" -> R.drawable.logo_orange
            "2" -> R.drawable.logo_pink
            "3" -> R.drawable.logo_purple
            "4" -> R.drawable.logo_green
            "5" -> R.drawable.logo_brown
            "6" -> R.drawable.logo_gray
            else -> R.drawable.logo
        }
        // requireView() returns the same view passed in here, because onViewCreated runs after the
        // layout is inflated.
        requireView().findViewById<CircleImageView>(R.id.circleImageView).apply {
            setSizeToFit(true)
            setShadowVisible(true)
            setImageResource(drawableId)
            setShadowRadius(9f)
            setShadowColor(Color.GRAY)
            setImageViewShape(CircleImageView.Shape.CIRCLE)
        }
        requireView().findViewById<TextView>(R.id.name).apply {
            // The host must be a TabActivity, since getAccentColor is called on it.
            val activity = activity!! as TabActivity
            // blendARGB with ratio 0.3 keeps 70% of each accent channel and mixes in 30% black, so
            // accent 0xFF8800 becomes 0xB25F00 (255*0.7 = 178 and 136*0.7 = 95, truncated).
            setTextColor(
                ColorUtils.blendARGB(activity.getAccentColor(), Color.BLACK, 0.3f)
            )
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
