package com.syvavex.base.ladder.model.standings.model

/**
 * Fields use PascalCase to match the JSON keys of the ladder standings feed.
 */
data class MostTourneysWon(
    val UserID: String,
    val Name: String,
    val NTourneysWon: Int,
    val GameID: String,
    val Idle: Int,
    val Spot: String,
    val NTourneys: Int
)
