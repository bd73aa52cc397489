/*
 * Pairs a text points value with a list of MatchItem records.
 */
package com.syvavex.base.ladder.model.points

data class LadderPoints(
    var Usr: String,
    var points: String,
    var statement: List<MatchItem>
)
