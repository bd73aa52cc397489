/*
 * Pairs a rank with an array of per-player rating statistics records.
 */
package com.syvavex.base.ladder.model

data class CalculatePlayerInfo(
    val rank: Int,
    val data: Array<CalculatePlayerInfoData>
)
