package com.syvavex.base.mainhall

import android.view.View

internal class TicketBoxClickListener(private val activity: MainHallActivity) : View.OnClickListener {

    override fun onClick(v: View) {
        // Routes the tap through the guest check, so a guest is blocked here instead of reaching
        // the ticket action directly.
        activity.guestPlayerManager.launchCheckGuestAndBlockAction(0, "TICKET",
                object : TicketGuestAction(activity) {
                })
    }
}
