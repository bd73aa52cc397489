package com.syvavex.base.ladder.model.standings.model

/**
 * Field names are capitalised exactly as the keys they mirror, so renaming one changes which value
 * it binds.
 */
data class BestStreaks(
    val Spot: String,
    val BestStreak: Int,
    val GameID: String,
    val Name: String,
    val UserID: String,
    val NGames:Int,
    val Idle:Int
)
