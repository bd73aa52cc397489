/*
 * Gson-mapped record of a player's spot, name, user id and report time, all strings.
 */
package com.syvavex.base.ladder.model.standings.model

import com.google.gson.annotations.SerializedName

/**
 * GameID has no SerializedName, so Gson binds it by its own field name.
 */
data class FormerNumberOnes(
    val GameID: String,
    @SerializedName("Spot") val spot: String,
    @SerializedName("Name") val name: String,
    @SerializedName("UserID") val userID: String,
    @SerializedName("ReportTime") val reportTime: String
)
