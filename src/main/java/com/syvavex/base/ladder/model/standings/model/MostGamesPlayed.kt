package com.syvavex.base.ladder.model.standings.model

/**
 * Spot is an Int here, unlike the String Spot in BestStreaks.
 */
data class MostGamesPlayed(
    val Idle: Int,
    val GameID: String,
    val NGames: Int,
    val Name: String,
    val UserID: String,
    val Spot:Int
)
