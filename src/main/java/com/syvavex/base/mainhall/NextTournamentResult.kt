/*
 * Requests the tourneys action for the current game id, adding acc=0 only for game 4; any
 * exception becomes a null result.
 */
package com.syvavex.base.mainhall

import com.syvavex.base.Game
import com.syvavex.base.httpserver.ApiWrapper

suspend fun MainHallActivity.nextTournamentResult(): Map<String, String>?{
    return try {
        val params = HashMap<String, String>()
        params["gameid"] = Game.getInstance().gameId.toString()
        if (Game.getInstance().gameId == 4) {
            params["acc"] = "0"
        }
        ApiWrapper.requestAction("tourneys", params)
    } catch (e: Exception) {
        null
    }
}
