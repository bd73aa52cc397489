/*
 * Gson fills each camelCase property from the capitalized JSON key named in its SerializedName
 * annotation.
 */
package com.syvavex.base.ladder.model.points

import com.google.gson.annotations.SerializedName

data class MatchItem(
    @SerializedName("TransTime") var transTime: String,
    @SerializedName("Event") var event: String,
    @SerializedName("Fee") var fee: String,
    @SerializedName("PointsStamp") var pointsStamp: Int,
    @SerializedName("Points") var points: Int,
    @SerializedName("TourneyID") var tourneyID: String,
    @SerializedName("Type") var type: String
)
