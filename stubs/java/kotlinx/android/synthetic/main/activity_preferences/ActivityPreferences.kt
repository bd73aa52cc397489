// Stand-in for the view accessors the kotlin-android-extensions compiler plugin generated for
// res/layout/activity_preferences.xml (kotlinx.android.synthetic); the plugin does not exist for
// current Kotlin. Only the views the code reads are declared.
package kotlinx.android.synthetic.main.activity_preferences

import android.app.Activity
import androidx.recyclerview.widget.RecyclerView
import com.syvavex.base.R

/**
 * Looked up on each read, not cached. A view missing from the layout throws here, where the
 * plugin's accessor gave null.
 */
val Activity.recyclerView: RecyclerView get() = findViewById(R.id.recyclerView)
