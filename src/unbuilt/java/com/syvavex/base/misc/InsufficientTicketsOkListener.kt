/*
 * Forwards a dialog OK click to buyTickets on MainHallActivity's current instance, skipped when
 * that instance is null.
 */
package com.syvavex.base.misc

import android.content.DialogInterface

import com.syvavex.base.mainhall.MainHallActivity

internal object InsufficientTicketsOkListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        val instance: MainHallActivity? = MainHallActivity.getInstance()
        instance?.buyTickets()
    }
}
