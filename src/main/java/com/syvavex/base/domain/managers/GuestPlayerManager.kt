/*
 * Keeps guest players out of chat and ticket actions and steers them toward registration. Guest
 * status comes from HTTPClient. Guests get a block dialog whose action opens registration, while
 * other players get the requested action. checkGuestPlayer uses the stored guest game count and a
 * one-time flag to choose a dialog.
 */
package com.syvavex.base.domain.managers

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.syvavex.base.BaseActivity
import com.syvavex.base.authorization.activities.RegitrationActivity
import com.syvavex.base.data.preferences.UserPreference
import com.syvavex.base.httpserver.HTTPClient
import com.syvavex.base.ui.dialogs.DialogHelper
import com.zenberel.utils.InternetConnection

class GuestPlayerManager(private val activity: AppCompatActivity) {

    companion object {
        const val CHAT = "CHAT"
        const val TICKET = "TICKET"
        const val COUNT_GAME_FOR_END = 5
    }

    fun launchCheckGuestAndBlockAction(
        value: Int,
        action: String,
        callback: (() -> Unit)? = null
    ) {

        // Requires HTTPClient.getInstance() to be non-null. CHAT also requires the activity to be
        // a BaseActivity, and an unknown action does nothing.
        if (HTTPClient.getInstance()!!.isGuestPlayer) {
            showGuestBlockDialog()
        } else {
            when (action) {
                CHAT -> {
                    (activity as BaseActivity).getNavigator().startChatActivity(value)
                }
                TICKET -> {
                    callback?.let { it() }
                }

            }
        }

    }

    private fun showGuestBlockDialog() {
        val dialogHelper = DialogHelper(activity)
        dialogHelper.showGuestBlockDialog {
            dialogHelper.hideDialog()
            startSignupActivity()
        }
    }

    private fun startSignupActivity() {
        // Skips opening registration when this connection check returns true.
        if (InternetConnection.getInstant().notifyUserIfNoConnection(activity)) {
            return
        }
        val intent = Intent(activity, RegitrationActivity::class.java)
        activity.startActivity(intent)
    }

    fun checkGuestPlayer(callback: (() -> Unit)?) {
        val isGuest = HTTPClient.getInstance()?.isGuestPlayer == true
        if(isGuest){
            val preferences = UserPreference.getInstance()
            val dialogHelper = DialogHelper(activity)
            // With the limit at 5, a guest with 5 games gets the registration prompt, and callback
            // runs only from that dialog. At 4 games the welcome dialog shows once while the flag
            // is set.
            if(preferences.guestGameCount >= COUNT_GAME_FOR_END){
                dialogHelper.showNeedRegistrGuestDialog {
                    callback?.invoke()
                }
            } else if(preferences.getIsNeedShowWelcomeGuestDialog()){
                dialogHelper.showWelcomeGuestDialog()
                preferences.setIsNeedShowWelcomeGuestDialog(false)
            }
        }
    }
}
