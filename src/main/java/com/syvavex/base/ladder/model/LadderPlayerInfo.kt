/*
 * Holds one ladder player's statistics as Gson reads them from JSON, each annotated property
 * taking the capitalised key named in its annotation.
 */
package com.syvavex.base.ladder.model

import com.google.gson.annotations.SerializedName

/**
 * Most fields are nullable, so a JSON key that is missing or null leaves that property null. ccode
 * and name are declared non-null. weekgames has no annotation, so Gson matches it only to a key
 * spelled exactly "weekgames".
 */
data class LadderPlayerInfo(
    @SerializedName("WeekWon") val weekWon: Int?,
    @SerializedName("MonthWon") val monthWon: Int?,
    @SerializedName("MonthLost") val monthLost: Int?,
    @SerializedName("Idle") val idle: Int?,
    @SerializedName("WinPercent") val winPercent: Float?,
    @SerializedName("BestRank") val bestRank: Int?,
    @SerializedName("WeekLost") val weekLost: Int?,
    @SerializedName("Streak") val streak: Int?,
    @SerializedName("NGames") val nGames: Int?,
    @SerializedName("NWon") val nWon: Int?,
    @SerializedName("BestStreak") val bestStreak: Int?,
    @SerializedName("Rank") val rank: Int?,
    @SerializedName("Country") val country: String?,
    @SerializedName("Ccode") val ccode: String,
    @SerializedName("LPoints") val lPoints: Int?,
    @SerializedName("NTourneysWon") val nTourneysWon: Int?,
    @SerializedName("NTourneys") val nTourneys: Int?,
    @SerializedName("NTrnGamesWon") val nTrnGamesWon: Int?,
    @SerializedName("NTrnGames") val nTrnGames: Int?,
    @SerializedName("Name") val name: String,
    @SerializedName("UserID") val userID: String?,
    @SerializedName("LadderPlayer") val ladderPlayer: Int?,
    val weekgames: List<WeekGame>
)
