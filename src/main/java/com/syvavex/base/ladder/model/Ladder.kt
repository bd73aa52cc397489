/*
 * Holds a ladder's JSON payload: game identifiers, news, tourneys, the total player count, and top
 * players split across top1_10 and top11_20.
 */
package com.syvavex.base.ladder.model

import com.google.gson.annotations.SerializedName

/**
 * Only nextMonth is renamed through SerializedName, so every other property must match its JSON
 * key exactly.
 */
data class Ladder(
    val forum: String,
    val game: String,
    val GameName: String,
    val gameid: String,
    val menu_Ladder: Int,
    @SerializedName("NextMonth") val nextMonth: String,
    val news: List<News>,
    val server_time: String,
    val total_players: Int,
    val tourneys: List<Tourneys>,
    val top1_10: List<Player>,
    val top11_20: List<Player>
)
