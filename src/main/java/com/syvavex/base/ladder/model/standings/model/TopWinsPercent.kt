package com.syvavex.base.ladder.model.standings.model

import com.google.gson.annotations.SerializedName

/**
 * Spot stays a String while WinPC is an Int; names (or SerializedName) match response keys exactly.
 */
data class TopWinsPercent(
    @SerializedName("Name") val name: String,
    @SerializedName("Spot") val spot: String,
    @SerializedName("NGames") val nGames: Int,
    val GameID: String,
    @SerializedName("WinPC") val winPC: Int,
    @SerializedName("Idle") val idle: Int,
    @SerializedName("UserID") val userID: String
)
