package com.syvavex.base.ladder.model.standings.model

import com.google.gson.annotations.SerializedName

/**
 * Field names, or their SerializedName, mirror the response keys, mixed case included.
 */
data class TopRank(
    val Avatar: String,
    val GameID: String,
    @SerializedName("UserID") val userID: String,
    @SerializedName("Name") val name: String,
    @SerializedName("NGames") val nGames: Int,
    @SerializedName("Idle") val idle: Int,
    @SerializedName("Rank") val rank: Int
)
