/*
 * Contract a graphical report screen implements so callers can show errors, the report response, a
 * busy indicator and the chosen period dates.
 */
package com.syvavex.base.ladder.presentation.activities.graphicalReport

import com.syvavex.base.ladder.model.graphicalReport.ResponseGraphicalReport

import java.util.Calendar

interface GraphicalReportViewIface {
    fun showError(errorText: String)
    fun showGraphicalReport(response: ResponseGraphicalReport)
    fun setBusyIndicatorVisible(visible: Boolean)
    fun showPeriodFromDate(selectDate: Calendar)
    fun showPeriodToDate(selectDate: Calendar)
    /**
     * Takes a starting date and a callback that receives the chosen year, month and day of month.
     */
    fun selectDate(selectDate: Calendar, onDateSelected: (year: Int, month: Int, dayOfMonth: Int) -> Unit)
}
