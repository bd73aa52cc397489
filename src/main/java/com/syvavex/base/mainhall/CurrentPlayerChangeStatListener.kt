/*
 * On each current-player stat change, runs the guest-player check, whose callback switches the
 * activity to login.
 */
package com.syvavex.base.mainhall

import com.syvavex.base.misc.DataProvider

class CurrentPlayerChangeStatListener(private val activity: MainHallActivity) : DataProvider.OnCurrentPlayerStatChangeListener {
    override fun onCurrentPlayerStatChange() {
        activity.guestPlayerManager.checkGuestPlayer { activity.switchToLogin() }
    }

}
