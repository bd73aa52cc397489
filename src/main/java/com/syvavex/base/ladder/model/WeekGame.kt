package com.syvavex.base.ladder.model

/**
 * TheirRank is typed Any, so callers must convert it before comparing it with MyRank.
 */
data class WeekGame(val ReportTime:String,
                    val Opponent:String,
                    val MyResult:String,
                    val MyRank:String,
                    val TheirRank:Any,
                    val OppID:String)
