/*
 * Holds the report period, loads the report for it through the repository and pushes the results
 * to the view. launch must run first: it sets state from a saved copy or a new period, shows both
 * dates and starts a load. The new period runs from the first of the current month to now. Date
 * picks and refreshes each start another load on a main-thread scope. Every load toggles the busy
 * indicator, and any failure other than cancellation becomes an error message.
 */
package com.syvavex.base.ladder.presentation.activities.graphicalReport

import com.syvavex.base.ladder.data.GraphicalReportRepository
import com.syvavex.base.ladder.model.graphicalReport.GraphicalReportFilterModel
import com.syvavex.base.ladder.model.graphicalReport.ResponseGraphicalReport

import java.io.Serializable
import java.util.Calendar

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class GraphicalReportPresenter(
    private val view: GraphicalReportViewIface,
    private val repository: GraphicalReportRepository
) {
    companion object {
        const val DATE_FROM = "DATE_FROM"
        const val DATE_TO = "DATE_TO"
        private const val FIRST_DAY_IN_MONTH = 1
    }

    data class State(
        var dateFrom: Calendar,
        var dateTo: Calendar,
    ) : Serializable

    /**
     * Reading this before launch throws, and that includes a date click, a refresh or saving
     * instance state.
     */
    lateinit var state: State
    private val coroutineScope = CoroutineScope(Dispatchers.Main)

    fun launch(savedState: State?) {
        state = savedState ?: createState()
        view.showPeriodFromDate(state.dateFrom)
        view.showPeriodToDate(state.dateTo)
        showGraphicalReport()
    }

    private fun createState(): State {
        val dateFrom = Calendar.getInstance()

        // Only the date changes and the current time of day is kept. On the 17th, the period
        // starts on the 1st at the current clock time.
        dateFrom.set(
            dateFrom.get(Calendar.YEAR),
            dateFrom.get(Calendar.MONTH),
            FIRST_DAY_IN_MONTH
        )

        val dateTo = Calendar.getInstance()

        return State(
            dateFrom,
            dateTo,
        )
    }

    fun dateButtonClicked(stateTAG: String) {
        // Any tag other than DATE_FROM edits dateTo.
        val dateState: Calendar = when (stateTAG) {
            DATE_FROM -> state.dateFrom
            else -> state.dateTo
        }
        view.selectDate(dateState) { year: Int, month: Int, day: Int ->
            dateState.set(year, month, day)
            when (stateTAG) {
                DATE_FROM -> view.showPeriodFromDate(dateState)
                else -> view.showPeriodToDate(dateState)
            }
            showGraphicalReport()
        }
    }

    private fun showGraphicalReport() {
        coroutineScope.launch {
            // A failing request is reported through showError; cancellation is passed on.
            try {
                view.showGraphicalReport(loadData(getTimeModel(state.dateFrom, state.dateTo)))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                view.showError(e.message ?: "Error")
            }
        }
    }

    fun refreshTable() = showGraphicalReport()

    private suspend fun loadData(timeModel: GraphicalReportFilterModel): ResponseGraphicalReport {
        view.setBusyIndicatorVisible(true)
        return try {
            repository.getReport(timeModel)
        } finally {
            // Runs on success, failure and cancellation alike, so the indicator is never left
            // showing.
            view.setBusyIndicatorVisible(false)
        }
    }

    private fun getTimeModel(
        dateFrom: Calendar?,
        dateTo: Calendar?
    ): GraphicalReportFilterModel {
        // Calendar months are zero-based, so a date in March sends month "2".
        return GraphicalReportFilterModel(
            dateFrom?.get(Calendar.YEAR).toString(),
            dateFrom?.get(Calendar.MONTH).toString(),
            dateFrom?.get(Calendar.DAY_OF_MONTH).toString(),
            dateTo?.get(Calendar.YEAR).toString(),
            dateTo?.get(Calendar.MONTH).toString(),
            dateTo?.get(Calendar.DAY_OF_MONTH).toString()
        )
    }

    fun onDestroy() {
        // After this, launch calls on the scope no longer run, so later clicks start no load.
        coroutineScope.cancel()
    }
}
