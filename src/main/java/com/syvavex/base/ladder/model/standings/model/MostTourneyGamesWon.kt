/*
 * Gson-mapped record of a player's tourney counts, tourneys, tourney games and tourney games won,
 * plus spot, idle and ids.
 */
package com.syvavex.base.ladder.model.standings.model

import com.google.gson.annotations.SerializedName

/**
 * Counts, spot and idle are Ints, so JSON values there must be numbers; GameID binds by its own
 * name.
 */
data class MostTourneyGamesWon(
    @SerializedName("UserID") val userID: String,
    val GameID: String,
    @SerializedName("Spot") val spot:Int,
    @SerializedName("Idle") val idle:Int,
    @SerializedName("Name") val name: String,
    @SerializedName("NTourneys") val nTourneys: Int,
    @SerializedName("NTrnGamesWon") val nTrnGamesWon: Int,
    @SerializedName("NTrnGames") val nTrnGames: Int
)
