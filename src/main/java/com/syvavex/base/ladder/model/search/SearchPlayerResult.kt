package com.syvavex.base.ladder.model.search

/**
 * Wraps the player list; the non-null List type means an absent value is not accepted.
 */
data class SearchPlayerResult(
    val Players: List<SearchPlayer>
)
