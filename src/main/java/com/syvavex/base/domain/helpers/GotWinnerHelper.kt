package com.syvavex.base.domain.helpers

import com.syvavex.base.BaseApplication
import com.syvavex.base.Messenger
import com.syvavex.base.Mode
import com.syvavex.base.R
import com.syvavex.base.SoundEngine
import com.syvavex.base.domain.managers.RateManager
import com.syvavex.base.data.preferences.UserPreference
import com.syvavex.base.httpserver.HTTPClient
import com.syvavex.base.misc.DataProvider
import com.syvavex.base.ui.message.FreeWinMessage
import com.syvavex.base.utils.Sharing

/**
 * Handles the game results the server sends (WIN, packet 15, and WIN2, packet 35). Only a player
 * seated at the finished table is concerned: a guest's game is counted and the guest listeners
 * are told, and a winner gets the result dialog and is asked to rate the app later.
 */
class GotWinnerHelper private constructor() {

    companion object {
        @JvmField
        val instance = GotWinnerHelper()

        @JvmStatic
        fun getInstance(): GotWinnerHelper = instance
    }

    private val guestTheEndGameListeners = mutableListOf<GuestTheEndGameListener>()

    fun registerOnGuestTheEndGameListeners(listener: GuestTheEndGameListener) {
        if (!guestTheEndGameListeners.contains(listener)) {
            guestTheEndGameListeners.add(listener)
        }
    }

    fun unregisterOnGuestTheEndGameListeners(listener: GuestTheEndGameListener) {
        guestTheEndGameListeners.remove(listener)
    }

    /**
     * One winner; amount is the tickets won, 0 for a free table.
     */
    fun gotWin(pidWinner: Short, tid: Short, reason: Int, amount: Int) {
        onGameResult(tid.toInt(), listOf(pidWinner.toInt()), reason, amount)
    }

    /**
     * Several winners of one table.
     */
    fun gotWin2(tid: Short, reason: Int, pids: ShortArray, amount: Int) {
        onGameResult(tid.toInt(), pids.map { it.toInt() }, reason, amount)
    }

    private fun onGameResult(tid: Int, winners: List<Int>, reason: Int, amount: Int) {
        val dataProvider = BaseApplication.instance.connectManager.tcpClient?.dataProvider ?: return
        val me = dataProvider.currentPlayer ?: return
        val table = dataProvider.getTable(tid) ?: return
        if (!me.isPlaying(table)) {
            return
        }

        if (HTTPClient.getInstance().isGuestPlayer == true) {
            val preferences = UserPreference.getInstance()
            preferences.guestGameCount = preferences.guestGameCount + 1
            // A copy, since a listener may unregister itself while being told.
            for (listener in guestTheEndGameListeners.toList()) {
                listener.guestTheEndGame()
            }
        }

        if (!winners.contains(me.pid)) {
            return
        }
        RateManager.getInstance().setIsNeedShowRate(true, me.name)

        val state = table.gameState
        // The generic share text compares two colours' scores; games without colours share nothing.
        val sharingObject = if (state?.myColor != null) Sharing.createSharingObject(state) else null
        val app = BaseApplication.instance
        if (amount > 0) {
            SoundEngine.getInstance().playSound(SoundEngine.Sound.COIN, SoundEngine.Category.GLOBAL)
            val reasonText = reasonText(reason)
            val text = if (reasonText != null) "You won.\nReason: $reasonText." else "You won."
            if (sharingObject != null) {
                Messenger.getInstance().postMessage(
                    Messenger.TicketWinMessage(app.getString(R.string.MB_RESULTSOF), text, sharingObject), false)
            } else {
                Messenger.getInstance().postMessage(app.getString(R.string.MB_RESULTSOF), text)
            }
        } else {
            val header = String.format("%s%s!", app.getString(R.string.you), app.getString(R.string.MB_WON))
            var text = app.getString(R.string.PLAY_MY_FREE_WIN)
            // Tickets are offered only where paid play is available.
            if (Mode.getCurrentMode() == Mode.FULL) {
                text += "\n\n" + app.getString(R.string.PLAY_GET_TICKETS)
            }
            Messenger.getInstance().postMessage(FreeWinMessage(header, text, sharingObject, null))
        }
    }

    private fun reasonText(reason: Int): String? = when (DataProvider.WinReason.fromValue(reason)) {
        DataProvider.WinReason.RESIGN -> "resign"
        DataProvider.WinReason.CHECK_TIME, DataProvider.WinReason.CHECK_TIME_DR -> "time"
        DataProvider.WinReason.LEAVE -> "opponent left"
        DataProvider.WinReason.STALEMATE -> "stalemate"
        null -> null
    }
}
