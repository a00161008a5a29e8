/*
 * Each read calls findViewById anew, with no caching; a view that is missing throws at the read
 * instead of giving null.
 */
package kotlinx.android.synthetic.main.activity_changing_theme

import android.app.Activity
import android.widget.TextView
import com.brarelix.focus.R
import com.brarelix.focus.utils.ui.CircularProgressBar

/** The views of layout activity_changing_theme by id. */
val Activity.wait: CircularProgressBar get() = findViewById(R.id.wait)
val Activity.exit_txt: TextView get() = findViewById(R.id.exit_txt)
