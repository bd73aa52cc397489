package com.syvavex.base.ladder.model.standings.model

/**
 * Spot and ReportTime are held as plain strings here, not as numbers or times.
 */
data class FormerNumberOnes(
    val GameID: String,
    val Spot: String,
    val Name: String,
    val UserID: String,
    val ReportTime: String
)
