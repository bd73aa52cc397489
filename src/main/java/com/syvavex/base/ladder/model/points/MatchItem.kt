package com.syvavex.base.ladder.model.points

/**
 * One statement entry; Fee stays text while PointsStamp and Points are integers, so callers parse
 * Fee themselves.
 */
data class MatchItem(
    var TransTime: String,
    var Event: String,
    var Fee: String,
    var PointsStamp: Int,
    var Points: Int,
    var TourneyID: String,
    var Type: String
)
