package com.syvavex.base.ladder.model.standings.model

import com.google.gson.annotations.SerializedName

/**
 * Field names, or their SerializedName, mirror the feed's keys.
 */
data class MostWins(
    @SerializedName("Name") val name: String,
    @SerializedName("Spot") val spot: String,
    @SerializedName("NGames") val nGames: Int,
    val GameID: String,
    @SerializedName("UserID") val userID: String,
    @SerializedName("NWon") val nWon: Int,
    @SerializedName("Idle") val idle: Int
)
