/*
 * Holds one response of win-percentage standings: the TopWinsPercent rows in data, plus rank,
 * total and page fields.
 */
package com.syvavex.base.ladder.model.standings.model

/**
 * No property uses SerializedName, so each name must match its response key exactly.
 */
data class ResponseTopWinsPercent(
    val server_time: String,
    val game: String,
    val forum: String,
    val rank: Int,
    val UserID: String,
    val data: List<TopWinsPercent>,
    val rank_select: String,
    val total: Int,
    val choice: String,
    val GameName: String,
    val PageName: String
)
