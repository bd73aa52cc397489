// Stand-in for the view accessors the kotlin-android-extensions compiler plugin generated for
// res/layout/change_password_layout.xml (kotlinx.android.synthetic); the plugin does not exist for
// current Kotlin. Only the views the code reads are declared.
package kotlinx.android.synthetic.main.change_password_layout

import android.app.Activity
import android.widget.EditText
import com.syvavex.base.R

/**
 * Looked up on each read, not cached. A missing view throws here, where the plugin's gave null.
 */
val Activity.oldPasswordEdit: EditText get() = findViewById(R.id.oldPasswordEdit)
val Activity.newPasswordEdit: EditText get() = findViewById(R.id.newPasswordEdit)
val Activity.confirmNewPasswordEdit: EditText get() = findViewById(R.id.confirmNewPasswordEdit)
