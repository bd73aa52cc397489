package com.syvavex.base.ladder.model.standings.model

/**
 * Spot stays a String while WinPC is an Int; names match response keys exactly.
 */
data class TopWinsPercent(
    val Name: String,
    val Spot: String,
    val NGames: Int,
    val GameID: String,
    val WinPC: Int,
    val Idle: Int,
    val UserID: String
)
