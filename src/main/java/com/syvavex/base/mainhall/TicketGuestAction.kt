package com.syvavex.base.mainhall

/**
 * What the ticket box does once the guest check lets the player through: the balance, or the
 * request to complete the registration first.
 */
open class TicketGuestAction(private val activity: MainHallActivity) : () -> Unit {
    override fun invoke() {
        activity.showBalanceOrRegistration()
    }
}
