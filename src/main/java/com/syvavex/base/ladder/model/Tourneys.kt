package com.syvavex.base.ladder.model

import java.math.BigDecimal
import com.google.gson.annotations.SerializedName

/**
 * Each property name, or its SerializedName, must match the source field name
 * exactly. Money amounts mix types: first and second prizes plus ExtraBonus are BigDecimal, while
 * third and fourth stay String.
 */
data class Tourneys(
    val Comment: String,
    val Creator: String,
    val ConsPrize: String,
    val Date: String,
    val DirectorName: String,
    val Description: String,
    val Director: Long,
    val ExtraBonus: BigDecimal,
    val EntryFee: Int,
    val FirstPrizeID: String,
    val FinishTime: String,
    val FirstPrizeAmt: BigDecimal,
    val FourthPrizeID: String,
    val FourthPrizeAmt: String,
    val GameID: Int,
    @SerializedName("Name") val name: String,
    val NumPlayed: String,
    val NumPrizes: Int,
    val PairingType: String,
    val Partner: String,
    val RoomName: String,
    val Rounds: String,
    val SecondPrizeID: String,
    val SecondPrizeAmt: BigDecimal,
    @SerializedName("StartTime") val startTime: String,
    val Status: String,
    val TimeControl: String,
    val ThirdPrizeAmt: String,
    val ThirdPrizeID: String,
    val Time: String,
    val TourneyID: Long,
    val TrnType: Int,
    val utime: String
)
