/*
 * On click, asks the current MainHallActivity instance to buy tickets; does nothing when
 * getInstance returns null.
 */
package com.syvavex.base.misc

import android.content.DialogInterface

import com.syvavex.base.mainhall.MainHallActivity

internal object HaveSufficientFundsOkListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        val instance: MainHallActivity? = MainHallActivity.getInstance()
        instance?.buyTickets()
    }
}
