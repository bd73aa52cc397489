/*
 * Fetches the ladder standings as unparsed text for the caller to decode.
 */
package com.syvavex.base.ladder.data

import com.syvavex.base.Game
import com.syvavex.base.httpserver.HTTPClient

class StandingsRepository : BaseNetwork() {

    /**
     * By default this asks for rank order starting at 1, and both values go out as the choice and
     * start parameters.
     */
    suspend fun getStandings(
        typeStanding: String = "rank",
        rankStanding: Int = 1
    ): String {
        val user = HTTPClient.getInstance().user
        val session = HTTPClient.getInstance().session
        val gid = Game.getInstance().gameId.toString()

        val params = listOf(
            Pair("usr", user),
            Pair("sid", session),
            Pair("gid", gid),
            Pair("choice", typeStanding),
            Pair("start", rankStanding.toString())
        )

        return executeRequest("lstandings.plx", params)
    }

}
