package com.zalrilin.redmahjonggc.util

import com.zalrilin.redmahjonggc.Mahjong
import com.zalrilin.redmahjonggc.game.autopass.AutoPassAdapter

/**
 * Holds the user's auto-pass choices for the table being played, so they outlive a re-created game
 * screen. Cleared when the table is left.
 */
class AutoPassListUtils private constructor() {
    companion object {
        /**
         * Created on first use; lazy is thread-safe by default, so there is one instance.
         */
        val instance: AutoPassListUtils by lazy {
            AutoPassListUtils()
        }
    }

    /**
     * Null until createAutoPassList runs for a table.
     */
    var autopassList: List<AutoPassAdapter.CheckableAutopass>? = null

    /**
     * Every option of the game type, none checked; jokers exist in Red Mahjong only.
     */
    fun createAutoPassList(gameType: Mahjong.GameType) {
        // Options keep the enum's declared order.
        autopassList = Mahjong.AutoPass.values()
                .filter { it != Mahjong.AutoPass.SKIP_JOKERS || gameType == Mahjong.GameType.RED_MAHJONG }
                .map { AutoPassAdapter.CheckableAutopass(it) }
    }

    /**
     * Stores the list edited by the user. Null comes from the engine's reset: every option is
     * unchecked and the list kept.
     */
    fun updateAutoPassList(list: List<AutoPassAdapter.CheckableAutopass>?) {
        if (list != null) {
            autopassList = list
        } else {
            // Without a created list this does nothing and the list stays null.
            autopassList?.forEach { it.isChecked = false }
        }
    }
}
