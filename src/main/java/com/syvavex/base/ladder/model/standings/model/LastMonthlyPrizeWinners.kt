package com.syvavex.base.ladder.model.standings.model

/**
 * Here Rank is an Int while Spot is a String, so the two are not interchangeable.
 */
data class LastMonthlyPrizeWinners(
    val PrizeTime: String,
    val GameID: String,
    val UserID: String,
    val Rank: Int,
    val Spot: String,
    val Name: String
)
