/*
 * Gson-mapped record of a player's game count, idle value, spot, name and ids.
 */
package com.syvavex.base.ladder.model.standings.model

import com.google.gson.annotations.SerializedName

/**
 * Spot is an Int here, unlike the String spot elsewhere, so a spot that isn't a number fails to
 * parse.
 */
data class MostGamesPlayed(
    @SerializedName("Idle") val idle: Int,
    val GameID: String,
    @SerializedName("NGames") val nGames: Int,
    @SerializedName("Name") val name: String,
    @SerializedName("UserID") val userID: String,
    @SerializedName("Spot") val spot:Int
)
