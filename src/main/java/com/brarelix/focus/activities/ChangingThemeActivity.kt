/*
 * Shows a full-screen waiting screen tinted from the theme's accent color. After one second it
 * opens TabActivity, closes itself and plays a slide transition.
 */
package com.brarelix.focus.activities

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.WindowManager
import androidx.core.graphics.ColorUtils
import app.ui.ThemedActivity
import com.brarelix.focus.R
import kotlinx.android.synthetic.main.activity_changing_theme.*

class ChangingThemeActivity : ThemedActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN)

        setContentView(R.layout.activity_changing_theme)
        // The spinner and the exit text both use the accent color blended 30% toward black, so
        // they appear darker than the plain accent.
        wait.setProgressBarColor(
            ColorUtils.blendARGB(
                getAccentColor(),
                Color.BLACK,
                0.3f
            )
        )
        exit_txt.setTextColor(
            ColorUtils.blendARGB(
                getAccentColor(),
                Color.BLACK,
                0.3f
            )
        )

        // The Handler is created on the thread running onCreate, so the switch runs on that looper
        // about 1000 ms later, even if the activity is already finishing.
        Handler().postDelayed({
            startActivity(
                Intent(
                    this,
                    TabActivity::class.java
                )
            )
            finish()
            // The transition is requested right after startActivity and finish, so the slide
            // animations apply to this change of screen.
            overridePendingTransition(R.anim.slide_right_enter,
                R.anim.slide_left_enter)
        }, 1000)
    }
}
