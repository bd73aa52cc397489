/*
 * Immutable player record; every field is nullable except the isWinner flag.
 */
package com.syvavex.base.ladder.model.graphicalReport

data class GraphicalReportPlayerDescription(
    val id : String?,
    val isWinner : Boolean,
    val posStart : String?,
    val posFinish : String?,
    val name:String?
)
