/*
 * Wraps the player list that Gson reads from the JSON key Players.
 */
package com.syvavex.base.ladder.model.search

import com.google.gson.annotations.SerializedName

data class SearchPlayerResult(
    @SerializedName("Players") val players: List<SearchPlayer>
)
