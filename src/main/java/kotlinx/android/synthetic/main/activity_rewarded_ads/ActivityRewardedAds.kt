/*
 * Each read looks the view up anew. toolbar and wait also exist in other layouts' packages, so
 * only the import chooses these.
 */
package kotlinx.android.synthetic.main.activity_rewarded_ads

import android.app.Activity
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import com.brarelix.focus.R
import com.brarelix.focus.utils.ui.CircularProgressBar

/** The views of layout activity_rewarded_ads by id. */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.wait: CircularProgressBar get() = findViewById(R.id.wait)
val Activity.retryHolder: LinearLayout get() = findViewById(R.id.retryHolder)
val Activity.retry: Button get() = findViewById(R.id.retry)
