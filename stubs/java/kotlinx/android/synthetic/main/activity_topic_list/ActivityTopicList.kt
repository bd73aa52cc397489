// Stand-in for the view accessors the kotlin-android-extensions compiler plugin generated for
// res/layout/activity_topic_list.xml (kotlinx.android.synthetic); the plugin does not exist for
// current Kotlin. Only the views the code reads are declared.
package kotlinx.android.synthetic.main.activity_topic_list

import android.app.Activity
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.syvavex.base.R

/**
 * Looked up on each read, not cached. A missing view throws here, where the plugin's accessor gave
 * null.
 */
val Activity.backButton: Button get() = findViewById(R.id.backButton)
val Activity.createButton: Button get() = findViewById(R.id.createButton)
val Activity.forumTitle: TextView get() = findViewById(R.id.forumTitle)
val Activity.gcProgressBar: ProgressBar get() = findViewById(R.id.gcProgressBar)
