package com.syvavex.base.domain.helpers

/**
 * Told by GotWinnerHelper when a guest's game at their own table has ended.
 */
interface GuestTheEndGameListener {
    fun guestTheEndGame()
}
