/*
 * Gson maps the capitalized JSON keys to these fields. Game counts are Doubles, while rating and
 * average opponent rating are Ints.
 */
package com.syvavex.base.ladder.model

import com.google.gson.annotations.SerializedName

data class CalculatePlayerInfoData(
    @SerializedName("Rating") val rating: Int,
    @SerializedName("NGames") val nGames: Double,
    @SerializedName("NWon") val nWon: Double,
    @SerializedName("NLost") val nLost: Double,
    @SerializedName("NDraw") val nDraw: Double,
    @SerializedName("AvgOppRating") val avgOppRating: Int
)
