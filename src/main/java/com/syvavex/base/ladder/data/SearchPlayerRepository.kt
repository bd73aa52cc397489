/*
 * Looks up players by name for the current game and returns the matches. The name is sent to
 * findplayer.plx together with the game id and the user's a_usr and a_sid credentials.
 */
package com.syvavex.base.ladder.data

import com.syvavex.base.Game
import com.syvavex.base.httpserver.HTTPClient
import com.syvavex.base.ladder.model.search.SearchPlayer
import com.syvavex.base.ladder.model.search.SearchPlayerResult
import com.google.gson.Gson

class SearchPlayerRepository : BaseNetwork() {

    suspend fun searchPlayers(playerName: String): List<SearchPlayer> {
        val user = HTTPClient.getInstance().user
        val session = HTTPClient.getInstance().session
        val gid = Game.getInstance().gameId.toString()
        val params = listOf(
            Pair("gid", gid),
            Pair("name", playerName),
            Pair("a_usr", user),
            Pair("a_sid", session)
        )
        val response = executeRequest("findplayer.plx", params)
        // The reply is a wrapper object, and only its players list is returned.
        return Gson().fromJson(response, SearchPlayerResult::class.java).players
    }
}
