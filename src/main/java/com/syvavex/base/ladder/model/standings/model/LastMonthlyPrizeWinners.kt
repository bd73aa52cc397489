/*
 * Gson-mapped record pairing a prize time with a player's rank, spot, name and ids.
 */
package com.syvavex.base.ladder.model.standings.model

import com.google.gson.annotations.SerializedName

/**
 * GameID and Rank lack SerializedName, so Gson binds each by its field name as written.
 */
data class LastMonthlyPrizeWinners(
    @SerializedName("PrizeTime") val prizeTime: String,
    val GameID: String,
    @SerializedName("UserID") val userID: String,
    val Rank: Int,
    @SerializedName("Spot") val spot: String,
    @SerializedName("Name") val name: String
)
