/*
 * Base activity that applies the theme and logo chosen in the default preferences before the
 * activity is created. It labels the recents entry with that logo and primary color, and saves the
 * resulting accent color. It also offers findCachedView, a per-activity cache over findViewById.
 */
package app.ui

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import com.brarelix.focus.R
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.PreferenceManager
import java.util.HashMap

@SuppressLint("Registered")
open class ThemedActivity : AppCompatActivity() {
    /**
     * Both color getters read the attribute from the theme currently applied, so they reflect
     * whichever setTheme call ran last.
     */
    fun getAccentColor(): Int = TypedValue().let { theme.resolveAttribute(R.attr.colorAccent, it, true); it.data }

    fun getPrimaryColor(): Int = TypedValue().let { theme.resolveAttribute(R.attr.colorPrimary, it, true); it.data }

    public override fun onCreate(savedInstanceState: Bundle?) {
        // Defaults
        var logoValue: Int = R.drawable.logo

        // The "theme" preference is a string index. When nothing is stored it defaults to "0", the
        // default style.
        val theme: String? = PreferenceManager.getDefaultSharedPreferences(this).getString("theme", "0")

        // dark_theme chooses between the light and Dark style variants, and each index maps to the
        // same logo in both. A value outside "0" to "6" matches no branch, so setTheme is never
        // called and the logo stays R.drawable.logo.
        if (!isDarkTheme()) {
            if (theme == "1") {
                setTheme(R.style.Orange)
                logoValue = R.drawable.logo_orange
            }

            if (theme == "2") {
                setTheme(R.style.Pink)
                logoValue = R.drawable.logo_pink
            }
            if (theme == "3") {
                setTheme(R.style.Purple)
                logoValue = R.drawable.logo_purple
            }

            if (theme == "4") {
                logoValue = R.drawable.logo_green
                setTheme(R.style.Green)
            }

            if (theme == "5") {
                logoValue = R.drawable.logo_brown
                setTheme(R.style.Brown)
            }

            if (theme == "6") {
                logoValue = R.drawable.logo_gray
                setTheme(R.style.Gray)
            }

            if (theme == "0") {
                // Focus original theme
                logoValue = R.drawable.logo
                setTheme(R.style.DefaultTheme)
            }

        } else {
            if (theme == "1") {
                setTheme(R.style.OrangeDark)
                logoValue = R.drawable.logo_orange
            }

            if (theme == "2") {
                setTheme(R.style.PinkDark)
                logoValue = R.drawable.logo_pink
            }
            if (theme == "3") {
                setTheme(R.style.PurpleDark)
                logoValue = R.drawable.logo_purple
            }

            if (theme == "4") {
                logoValue = R.drawable.logo_green
                setTheme(R.style.GreenDark)
            }

            if (theme == "5") {
                logoValue = R.drawable.logo_brown
                setTheme(R.style.BrownDark)
            }

            if (theme == "6") {
                logoValue = R.drawable.logo_gray
                setTheme(R.style.GrayDark)
            }

            if (theme == "0") {
                // Focus original theme
                logoValue = R.drawable.logo
                setTheme(R.style.DefaultDarkTheme)
            }
        }

        /** Task description shown in the recents screen */
        val colorPrimary = getPrimaryColor()
        // getPrimaryColor() above runs after setTheme, so the recents entry uses the chosen
        // theme's primary color.
        val currentApiVersion = Build.VERSION.SDK_INT
        if (currentApiVersion >= Build.VERSION_CODES.LOLLIPOP) {
            val taskDescription: ActivityManager.TaskDescription
            // Below API 28 the TaskDescription takes a decoded Bitmap; from API 28 on it takes the
            // drawable resource id.
            if (currentApiVersion < Build.VERSION_CODES.P){
                val icon = BitmapFactory.decodeResource(resources, logoValue)
                taskDescription = ActivityManager.TaskDescription("Focus", icon, colorPrimary)
            } else taskDescription = ActivityManager.TaskDescription("Focus", logoValue, colorPrimary)
            setTaskDescription(taskDescription)
        }
        // setTheme has to run before super.onCreate so the theme is in place when AppCompat sets
        // up the window.
        super.onCreate(savedInstanceState)

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        /** This shared preference is used to save the accent color... :) */
        val prefs: SharedPreferences = this.getSharedPreferences("colorPrimary", MODE_PRIVATE)
        // Stores the accent color, not the primary color, under the key "colorPrimary" in a file
        // of the same name. The value is rewritten on every onCreate.
        prefs.edit().putInt("colorPrimary", getAccentColor()).apply()
    }

    fun isDarkTheme() : Boolean {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("dark_theme", false)
    }


    /** FindViewById Caching */
    var viewCache: HashMap<Int, View?>? = null

    /**
     * Checks the lazily created map first and falls back to findViewById. A null result is not
     * kept, so a missing view is searched for again on each call. Entries stay for the activity's
     * lifetime.
     */
    open fun <T : View?> findCachedView(viewId: Int): T {
        if (viewCache == null) viewCache = HashMap()

        var value: View? = viewCache!![viewId]
        if (value == null) {
            value = findViewById(viewId)
            viewCache!![viewId] = value
        }
        // The cast is unchecked, so a mismatched T only shows up where the caller uses the result,
        // and a missing view comes back as null.
        @Suppress("UNCHECKED_CAST")
        return value as T
    }
}
