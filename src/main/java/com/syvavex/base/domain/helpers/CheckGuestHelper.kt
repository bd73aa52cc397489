/*
 * Ends a guest's session when the game ends. Registered with the GotWinnerHelper singleton, it
 * asks GuestPlayerManager to check the guest. Through the callback, it then leaves the table,
 * returns to login and drops the TCP connection.
 */
package com.syvavex.base.domain.helpers

import androidx.appcompat.app.AppCompatActivity
import com.syvavex.base.BaseActivity
import com.syvavex.base.domain.managers.GuestPlayerManager
import com.syvavex.base.game.BaseGameActivity
import com.syvavex.base.ui.dialogs.DialogHelper

class CheckGuestHelper(private val activity: BaseGameActivity): GuestTheEndGameListener {

    private val guestManager = GuestPlayerManager(activity as AppCompatActivity)

    override fun guestTheEndGame() {
        guestManager.checkGuestPlayer {
            outTheGame()
        }
    }

    fun testShowNeedRegistrGuestDialog() {
        DialogHelper(activity).showNeedRegistrGuestDialog {
            outTheGame()
        }
    }

    /**
     * Leaves the table before the TCP client is disconnected. If tcpClient is null, disconnect is
     * skipped.
     */
    private fun outTheGame() {
        activity.leaveTable(false)
        activity.state.onExitDialogDisapper(true)
        (activity as BaseActivity).switchToLogin()
        activity.connectManager.tcpClient?.disconnect()
    }

    fun onChatButtonClick(tid: Int, action: String, callback: (() -> Unit)? = null) {
        guestManager.launchCheckGuestAndBlockAction(tid, action, callback)
    }

    fun unregisterListener() {
        GotWinnerHelper.getInstance().unregisterOnGuestTheEndGameListeners(this)
    }

    /**
     * Pair each call with unregisterListener so that end-of-game events stop reaching this helper.
     */
    fun registerListener() {
        GotWinnerHelper.getInstance().registerOnGuestTheEndGameListeners(this)
    }
}
