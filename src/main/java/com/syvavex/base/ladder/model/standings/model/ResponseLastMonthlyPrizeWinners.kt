/*
 * Immutable holder for one standings response, with header values such as game, rank and total,
 * and its LastMonthlyPrizeWinners rows in data.
 */
package com.syvavex.base.ladder.model.standings.model

data class ResponseLastMonthlyPrizeWinners(
    val server_time: String,
    val game: String,
    val forum: String,
    val rank: Int,
    val UserID: String,
    val data: List<LastMonthlyPrizeWinners>,
    val rank_select: String,
    val total: Int,
    val choice: String,
    val GameName: String,
    val PageName: String
)
