/*
 * Immutable record pairing nullable date and event strings with a non-null players list.
 */
package com.syvavex.base.ladder.model.graphicalReport

data class GraphicalReportTableDescription (
    val date : String?,
    val event_type : String?,
    val event : String?,
    val players : List<GraphicalReportPlayerDescription>
)
