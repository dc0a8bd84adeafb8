// Stand-in for the accessors that the Kotlin Android Extensions plugin generated for layout
// activity_main: the plugin no longer runs, so each is a findViewById on the activity.
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.widget.ProgressBar
import androidx.viewpager.widget.ViewPager
import jp.co.quavotra.ciseair.R

/**
 * Unlike the plugin, this looks the view up again on every access.
 */
val Activity.viewPager: ViewPager get() = findViewById(R.id.viewPager)

val Activity.progressBar: ProgressBar get() = findViewById(R.id.progressBar)
