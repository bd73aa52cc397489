package com.syvavex.base.ladder.model.standings.model

/**
 * Field names mirror the response keys, mixed case included; renaming one breaks name-based
 * deserialization.
 */
data class TopRank(
    val Avatar: String,
    val GameID: String,
    val UserID: String,
    val Name: String,
    val NGames: Int,
    val Idle: Int,
    val Rank: Int
)
