/*
 * Carries a former-number-ones standings response: FormerNumberOnes rows in data, beside feed
 * metadata.
 */
package com.syvavex.base.ladder.model.standings.model

/**
 * Same shape as ResponseBestStreaks; unannotated names must match keys.
 */
data class ResponseFormerNumberOnes(
    val server_time: String,
    val game: String,
    val forum: String,
    val rank: Int,
    val UserID: String,
    val data: List<FormerNumberOnes>,
    val rank_select: String,
    val total: Int,
    val choice: String,
    val GameName: String,
    val PageName: String
)
