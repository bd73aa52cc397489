/*
 * Shows a report table for a chosen date period and acts as the view side of a presenter. onCreate
 * wires the back and period buttons, the list and pull-to-refresh before calling presenter.launch,
 * so the presenter's first callbacks find their views ready. The presenter decides when to load,
 * and the activity only forwards clicks to it and renders what it sends back: period labels, a
 * busy indicator, error toasts and table rows. The rows are copied into tableList, the list shared
 * with the recycler adapter. The presenter's date state is saved to and restored from the instance
 * bundle, and its coroutines are cancelled in onDestroy.
 */
package com.syvavex.base.ladder.presentation.activities.graphicalReport

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.syvavex.base.BaseActivity
import com.syvavex.base.R
import com.syvavex.base.ladder.data.GraphicalReportRepository
import com.syvavex.base.ladder.data.NetworkClient
import com.syvavex.base.ladder.model.graphicalReport.GraphicalReportTableDescription
import com.syvavex.base.ladder.model.graphicalReport.ResponseGraphicalReport
import com.syvavex.base.ladder.utils.DataPickerUtils
import com.zenberel.utils.ButtonPlus

import java.util.Calendar

class GraphicalReportActivity : BaseActivity(), GraphicalReportViewIface {

    companion object {
        /**
         * Starts the activity directly rather than returning an instance, and passes no extras.
         */
        fun newInstance(context: Context) {
            val intent = Intent(context, GraphicalReportActivity::class.java)
            context.startActivity(intent)
        }
    }

    private lateinit var dataPicker: DataPickerUtils
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private val repository = GraphicalReportRepository(NetworkClient())
    /**
     * The presenter keeps a reference to this activity from construction, but it calls no view
     * method until launch in onCreate.
     */
    private val presenter = GraphicalReportPresenter(this, repository)
    /**
     * The adapter holds this same list object, so rows are replaced in place and this list must
     * never be reassigned.
     */
    private val tableList: MutableList<GraphicalReportTableDescription> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ladder_graphical_report)
        dataPicker = DataPickerUtils(this)
        setClickListener()
        setRecyclerView()
        initSwipeRefresh()
        // Restores the State saved under "presenterState". On a first start, or if the value is
        // missing, it is null and the presenter builds a fresh period.
        presenter.launch(savedInstanceState?.get("presenterState") as? GraphicalReportPresenter.State)
    }

    private fun initSwipeRefresh() {
        swipeRefresh = findViewById(R.id.swipeRefresh)
        swipeRefresh.setOnRefreshListener {
            // The pull spinner is hidden at once because loading progress is shown by
            // gcProgressBar instead.
            swipeRefresh.isRefreshing = false
            presenter.refreshTable()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable("presenterState", presenter.state)
    }

    override fun showGraphicalReport(report: ResponseGraphicalReport) {
        tableList.clear()
        tableList.addAll(report.table)
        // Redraws every row because the whole list was replaced.
        findViewById<RecyclerView>(R.id.graphicalRecycleView).adapter?.notifyDataSetChanged()
    }

    override fun isAuthorizationRequires(): Boolean = true

    private fun setRecyclerView() {
        findViewById<RecyclerView>(R.id.graphicalRecycleView).layoutManager =
            LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.graphicalRecycleView).adapter =
            GraphicalReportRecyclerAdapter(
                tableList,
            )
    }

    private fun setClickListener() {
        findViewById<ButtonPlus>(R.id.backButton).setOnClickListener {
            onBackPressed()
        }

        findViewById<Button>(R.id.buttonPeriodFrom).setOnClickListener {
            presenter.dateButtonClicked(GraphicalReportPresenter.DATE_FROM)
        }

        findViewById<Button>(R.id.buttonPeriodTo).setOnClickListener {
            presenter.dateButtonClicked(GraphicalReportPresenter.DATE_TO)
        }
    }

    override fun selectDate(date: Calendar, onSelectCallback: (year: Int, month: Int, day: Int) -> Unit) {
        // The picked year, month and day are forwarded unchanged to the presenter's callback.
        dataPicker.showDate(date) {year: Int, month: Int, day: Int -> onSelectCallback(year, month, day)}
    }

    override fun showPeriodFromDate(value: Calendar) {
        val button = findViewById<Button>(R.id.buttonPeriodFrom)
        button.text = dataPicker.getFormattedDate(value)
    }

    override fun showPeriodToDate(value: Calendar) {
        val button = findViewById<Button>(R.id.buttonPeriodTo)
        button.text = dataPicker.getFormattedDate(value)
    }

    override fun setBusyIndicatorVisible(visible: Boolean) {
        if (visible) {
            findViewById<View>(R.id.gcProgressBar).visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.gcProgressBar).visibility = View.GONE
        }
    }

    override fun showError(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels any pending load so its result does not reach a destroyed activity.
        presenter.onDestroy()
    }
}
