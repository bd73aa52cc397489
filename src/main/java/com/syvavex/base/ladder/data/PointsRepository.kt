/*
 * Requests ladder points statements and tournament data for the current user and game. Both
 * methods read the user and session from HTTPClient and the game id from Game. They send the
 * session under both sid and a_sid, and the user under usr and a_usr. getLadderPoints parses the
 * reply into LadderPoints, while getTournamentResponse hands the raw text back to the caller.
 */
package com.syvavex.base.ladder.data

import com.syvavex.base.Game
import com.syvavex.base.httpserver.HTTPClient
import com.syvavex.base.ladder.model.points.LadderPoints
import com.google.gson.Gson
import com.zenberel.utils.Log

class PointsRepository : BaseNetwork() {

    suspend fun getLadderPoints(uid: String, pts: String): LadderPoints {
        val user = HTTPClient.getInstance().user
        val session = HTTPClient.getInstance().session
        val params = listOf(
            Pair("usr", user),
            Pair("a_sid", session),
            Pair("sid", session),
            Pair("a_usr", user),
            Pair("usr", user),
            Pair("uid", uid),
            Pair("pts", pts),
            Pair("gameid", Game.getInstance().gameId.toString())
        )
        val response = executeRequest("lpstatement.plx", params)
        Log.e("Response: $response")
        return Gson().fromJson(response, LadderPoints::class.java)
    }

    /**
     * Uses the same api.plx endpoint as the calculator call, with do set to tourneys to choose the
     * action.
     */
    suspend fun getTournamentResponse(tid: String): String {
        val user = HTTPClient.getInstance().user
        val session = HTTPClient.getInstance().session
        val params = listOf(
            Pair("do", "tourneys"),
            Pair("tid", tid),
            Pair("usr", user),
            Pair("a_sid", session),
            Pair("sid", session),
            Pair("a_usr", user),
            Pair("usr", user),
            Pair("gameid", Game.getInstance().gameId.toString())
        )
        return executeRequest("api.plx", params)
    }
}
