package com.syvavex.base.ladder.model

/**
 * One news entry; every field is non-null, and NewsID and NewsTime are kept as strings.
 */
data class News(
    val GameId: Int,
    val News: String,
    val NewsType: Int,
    val NewsID: String,
    val NewsTime: String
)
