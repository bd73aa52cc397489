package com.syvavex.base.ladder.model.standings.model

import com.google.gson.annotations.SerializedName

/**
 * The JSON keys of the ladder standings feed are PascalCase; camelCase fields name theirs with SerializedName.
 */
data class MostTourneysWon(
    @SerializedName("UserID") val userID: String,
    @SerializedName("Name") val name: String,
    @SerializedName("NTourneysWon") val nTourneysWon: Int,
    val GameID: String,
    @SerializedName("Idle") val idle: Int,
    @SerializedName("Spot") val spot: String,
    @SerializedName("NTourneys") val nTourneys: Int
)
