package com.syvavex.base.ladder.model.standings.model

import com.google.gson.annotations.SerializedName

/**
 * Each field binds the key given by its SerializedName, or else by its own capitalised name, so
 * changing one changes which value it binds.
 */
data class BestStreaks(
    @SerializedName("Spot") val spot: String,
    @SerializedName("BestStreak") val bestStreak: Int,
    val GameID: String,
    @SerializedName("Name") val name: String,
    @SerializedName("UserID") val userID: String,
    @SerializedName("NGames") val nGames:Int,
    @SerializedName("Idle") val idle:Int
)
