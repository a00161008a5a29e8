package kotlinx.android.synthetic.main.activity_time_up

import android.app.Activity
import android.view.ViewGroup
import android.widget.Button
import com.brarelix.focus.R

/** The views of layout activity_time_up by id. */
val Activity.stop: Button get() = findViewById(R.id.stop)
/**
 * A fresh lookup on each read; it throws when the current layout has no such id.
 */
val Activity.adViewHolder: ViewGroup get() = findViewById(R.id.adViewHolder)
