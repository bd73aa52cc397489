/*
 * Fetches ladder player data from the game server for the current game. Each method builds an
 * ordered list of name-value pairs from the user and session held by the HTTPClient singleton and
 * the game id held by Game. It passes that list with an endpoint name to the inherited
 * executeRequest. It then parses the returned text with Gson into a model class.
 */
package com.syvavex.base.ladder.data

import com.syvavex.base.Game
import com.syvavex.base.httpserver.HTTPClient
import com.syvavex.base.ladder.model.CalculatePlayerInfo
import com.syvavex.base.ladder.model.LadderPlayerInfo
import com.syvavex.base.ladder.model.challenge.ChallengeCanCreate
import com.google.gson.Gson
import com.zenberel.utils.Log

class PlayerInfoRepository : BaseNetwork() {

    /**
     * When uid is omitted, the default is read from HTTPClient at each call, so it follows
     * whichever user id is stored at that moment.
     */
    suspend fun getLadderPlayerInfo(uid: String = HTTPClient.getInstance().userId.toString()): LadderPlayerInfo {
        val params = listOf(
            Pair("gid", Game.getInstance()?.gameId.toString()),
            Pair("uid", uid)
        )
        val response = executeRequest("playerinfo.plx", params)
        Log.e("Response: $response")
        return Gson().fromJson(response, LadderPlayerInfo::class.java)
    }

    suspend fun getCalculatorPlayerInfo(): CalculatePlayerInfo {
        // A missing client, user or session is sent as an empty string instead of failing here.
        val user = HTTPClient.getInstance()?.user ?: ""
        val sid = HTTPClient.getInstance()?.session ?: ""
        val gameId = Game.getInstance().gameId.toString()
        val params = listOf(
            Pair("do", "calcdata"),
            Pair("gameid", gameId),
            Pair("usr", user),
            Pair("sid", sid)
        )
        val response = executeRequest("api.plx", params)
        return Gson().fromJson(response, CalculatePlayerInfo::class.java)
    }

    suspend fun canPlayerCreateChallenge(opponentID: Long): ChallengeCanCreate {
        val user = HTTPClient.getInstance()?.user ?: ""
        val sid = HTTPClient.getInstance()?.session ?: ""
        val gameId = Game.getInstance()?.gameId.toString()
        // The user name goes out under both usr and a_usr, and the session only as a_sid.
        val params = listOf(
            Pair("rid", opponentID.toString()),
            Pair("gid", gameId),
            Pair("usr", user),
            Pair("av", "1.0"),
            Pair("a_sid", sid),
            Pair("a_usr", user),
            Pair("v", "1.1")
        )
        val response = executeRequest("challenge.plx", params)
        return Gson().fromJson(response, ChallengeCanCreate::class.java)
    }
}
