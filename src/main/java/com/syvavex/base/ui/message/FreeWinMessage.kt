/*
 * Shows a free-win message by opening a ResultsActivity dialog built from the title, message and
 * sharing object. The dialog is stretched to full width, and the optional cancel callback runs
 * whenever it is dismissed.
 */
package com.syvavex.base.ui.message

import android.app.AlertDialog
import android.content.Context
import android.view.WindowManager
import com.syvavex.base.Messenger
import com.syvavex.base.game.BaseGameActivity
import com.syvavex.base.game.ResultsActivity
import com.syvavex.base.utils.Sharing
import java.util.LinkedList

class FreeWinMessage(title: String?, message: String?, private val sharingObject: Sharing.SharingObject?, val cancel: (() -> Unit)? = null)
    : Messenger.Message(BaseGameActivity::class.java, title, message, LinkedList(), null, null, null, true) {

    override fun showDialog(context: Context?): AlertDialog? {

        val dialog = ResultsActivity(context, title, message, sharingObject)
        dialog.setOnDismissListener {
            cancel?.invoke()
        }

        dialog.window?.attributes?.width = WindowManager.LayoutParams.MATCH_PARENT

        dialog.show()
        // The dialog is shown here but not returned. Callers get null, so the only hook on its
        // closing is the dismiss listener, which runs cancel.
        return null
    }
}
