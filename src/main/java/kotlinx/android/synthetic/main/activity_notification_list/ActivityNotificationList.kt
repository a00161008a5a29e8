/*
 * Each property looks its view up on every read. toolbar and wait share their names with other
 * layouts' packages, so the import decides which id and type apply.
 */
package kotlinx.android.synthetic.main.activity_notification_list

import android.app.Activity
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.brarelix.focus.R
import com.brarelix.focus.utils.ui.CircularProgressBar

/** The views of layout activity_notification_list by id. */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.info: TextView get() = findViewById(R.id.info)
val Activity.no_history: TextView get() = findViewById(R.id.no_history)
val Activity.wait: CircularProgressBar get() = findViewById(R.id.wait)
val Activity.recyclerView: RecyclerView get() = findViewById(R.id.recyclerView)
