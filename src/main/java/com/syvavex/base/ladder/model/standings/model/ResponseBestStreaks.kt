/*
 * Carries a best-streaks standings response: BestStreaks rows in data, beside feed metadata.
 */
package com.syvavex.base.ladder.model.standings.model

/**
 * Unannotated, so property names must equal feed keys.
 */
data class ResponseBestStreaks(
    val server_time: String,
    val game: String,
    val forum: String,
    val rank: Int,
    val UserID: String,
    val data: List<BestStreaks>,
    val rank_select: String,
    val total: Int,
    val choice: String,
    val GameName: String,
    val PageName: String
)
