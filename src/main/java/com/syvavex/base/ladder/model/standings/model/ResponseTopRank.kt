/*
 * Mirrors the other standings responses field for field, but its data list carries TopRank
 * entries; equality and copy span all eleven properties.
 */
package com.syvavex.base.ladder.model.standings.model

data class ResponseTopRank(
    val server_time: String,
    val game: String,
    val forum: String,
    val rank: Int,
    val UserID: String,
    val data: List<TopRank>,
    val rank_select: String,
    val total: Int,
    val choice: String,
    val GameName: String,
    val PageName: String
)
