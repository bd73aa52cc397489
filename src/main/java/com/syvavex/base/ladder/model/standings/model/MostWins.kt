package com.syvavex.base.ladder.model.standings.model

/**
 * Field names mirror the feed's keys; renaming one would break mapping.
 */
data class MostWins(
    val Name: String,
    val Spot: String,
    val NGames: Int,
    val GameID: String,
    val UserID: String,
    val NWon: Int,
    val Idle: Int
)
