package com.syvavex.base.ladder.model.standings.model

/**
 * Keeps both NTrnGamesWon and NTrnGames, so a win share can be derived, e.g. 6 of 8 is 75%.
 */
data class MostTourneyGamesWon(
    val UserID: String,
    val GameID: String,
    val Spot:Int,
    val Idle:Int,
    val Name: String,
    val NTourneys: Int,
    val NTrnGamesWon: Int,
    val NTrnGames: Int
)
