package com.syvavex.base.ladder.model

/**
 * Nothing here requires NWon, NLost and NDraw to add up to NGames.
 */
data class CalculatePlayerInfoData(
    val Rating: Int,
    val NGames: Int,
    val NWon: Int,
    val NLost: Int,
    val NDraw: Int,
    val AvgOppRating: Int
)
