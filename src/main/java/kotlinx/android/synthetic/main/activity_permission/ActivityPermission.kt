/*
 * Each property calls findViewById on every read, so it must be read after setContentView with
 * this layout; a view that is missing then throws instead of giving null.
 */
package kotlinx.android.synthetic.main.activity_permission

import android.app.Activity
import android.view.View
import com.brarelix.focus.R
import com.brarelix.focus.utils.ui.CircularProgressBar
import com.google.android.material.button.MaterialButton

/** The views of layout activity_permission by id. */
val Activity.container: View get() = findViewById(R.id.container)
val Activity.progress: CircularProgressBar get() = findViewById(R.id.progress)
val Activity.overlay_button: MaterialButton get() = findViewById(R.id.overlay_button)
val Activity.notif_panel: View get() = findViewById(R.id.notif_panel)
val Activity.notif_button: MaterialButton get() = findViewById(R.id.notif_button)
