/*
 * Holds one reported ladder game, with each field read from the JSON key named in its
 * SerializedName.
 */
package com.syvavex.base.ladder.model

import com.google.gson.annotations.SerializedName

data class WeekGame(@SerializedName("ReportTime") val reportTime:String,
                    @SerializedName("Opponent") val opponent:String,
                    @SerializedName("MyResult") val myResult:String,
                    @SerializedName("MyRank") val myRank:String,
                    @SerializedName("TheirRank") val theirRank:Any,
                    @SerializedName("OppID") val oppID:String)
