/*
 * Same eleven read-only fields as the tourney response, except the data list holds MostWins
 * entries; generated equality compares every field.
 */
package com.syvavex.base.ladder.model.standings.model

data class ResponseMostWins(
    val server_time: String,
    val game: String,
    val forum: String,
    val rank: Int,
    val UserID: String,
    val data: List<MostWins>,
    val rank_select: String,
    val total: Int,
    val choice: String,
    val GameName: String,
    val PageName: String
)
