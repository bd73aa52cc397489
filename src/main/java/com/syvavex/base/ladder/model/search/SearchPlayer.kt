package com.syvavex.base.ladder.model.search

/**
 * Identifies a found player; GameID and UserID are kept as strings, not numbers.
 */
data class SearchPlayer(
    var GameID: String,
    var UserID: String,
    var Usr: String
)
