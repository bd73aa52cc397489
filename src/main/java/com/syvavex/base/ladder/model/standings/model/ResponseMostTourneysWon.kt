/*
 * Read-only response holder: metadata strings, two integers and a MostTourneysWon list, with
 * generated equality and copy covering all eleven fields.
 */
package com.syvavex.base.ladder.model.standings.model

data class ResponseMostTourneysWon(
    val server_time: String,
    val game: String,
    val forum: String,
    val rank: Int,
    val UserID: String,
    val data: List<MostTourneysWon>,
    val rank_select: String,
    val total: Int,
    val choice: String,
    val GameName: String,
    val PageName: String
)
