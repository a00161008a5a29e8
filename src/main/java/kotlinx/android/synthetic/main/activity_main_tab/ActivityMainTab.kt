/*
 * Each read calls findViewById on the activity anew, with no caching. A missing view throws at the
 * read, and a view of another class fails the cast.
 */
package kotlinx.android.synthetic.main.activity_main_tab

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.brarelix.focus.R
import com.google.android.material.tabs.TabLayout

/** The views of layout activity_main_tab by id. */
val Activity.coordinator: View get() = findViewById(R.id.coordinator)
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.viewPager: ViewPager get() = findViewById(R.id.viewPager)
val Activity.adViewHolder: ViewGroup get() = findViewById(R.id.adViewHolder)
val Activity.tabLayout: TabLayout get() = findViewById(R.id.tabLayout)
