package com.syvavex.base.misc

import android.content.DialogInterface

/**
 * Singleton used as the dialog's negative button handler.
 */
internal object InsufficientTicketsCancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Nothing to do; the dialog just closes.
    }
}
