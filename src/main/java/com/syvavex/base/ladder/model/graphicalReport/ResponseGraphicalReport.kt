/*
 * Response wrapper holding one non-null list of table descriptions.
 */
package com.syvavex.base.ladder.model.graphicalReport

data class ResponseGraphicalReport (
  val table : List<GraphicalReportTableDescription>
)
