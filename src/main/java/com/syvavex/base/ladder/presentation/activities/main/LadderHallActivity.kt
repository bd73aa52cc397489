/*
 * Runs the ladder hall screen and acts as the view for LadderHallPresenter. onCreate sets the
 * layout, binds controls and click listeners, then starts the presenter's load. The presenter then
 * calls back into this class on the main thread to toggle the progress dialog, fill the ladder
 * list, update the timer text or show an error. Menu buttons registered in onCreateMenu carry the
 * ids that onMenuItemClick switches on to open the other ladder screens.
 */
package com.syvavex.base.ladder.presentation.activities.main

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.syvavex.base.R
import com.syvavex.base.httpserver.HTTPClient
import com.syvavex.base.ladder.model.Ladder
import com.syvavex.base.ladder.presentation.activities.calc.LadderCalcActivity
import com.syvavex.base.ladder.presentation.activities.challengeList.LadderChallengeListActivity
import com.syvavex.base.ladder.presentation.activities.graphicalReport.GraphicalReportActivity
import com.syvavex.base.ladder.presentation.activities.main.ladderhalladapter.LadderRecyclerAdapter
import com.syvavex.base.ladder.presentation.activities.playerInfo.LadderPlayerInfoActivity
import com.syvavex.base.ladder.presentation.activities.rules.LadderRulesActivity
import com.syvavex.base.ladder.presentation.activities.search.LadderSearchActivity
import com.syvavex.base.ladder.presentation.activities.standings.LadderStandingsActivity
import com.syvavex.base.manageaccount.BalanceActivity
import com.syvavex.base.menu.BaseMenuActivity
import com.syvavex.base.ui.dialogs.DialogHelper
import com.zenberel.utils.ButtonPlus

class LadderHallActivity : BaseMenuActivity(), LadderHallViewIface {
    private lateinit var rootElement: ViewGroup
    /**
     * These ids are shared by onCreateMenu and onMenuItemClick, so each must stay distinct and
     * match in both places; an id with no branch in the when does nothing.
     */
    private val STANDINGS = 1
    private val SEARCH = 2
    private val GRAPHICAL_REPORTS = 3
    private val MY_STATS = 4
    private val CALCULATORS = 5
    private val CHALLENGES = 6
    private lateinit var linearLayoutManager: LinearLayoutManager
    /**
     * Built with the activity as the object is constructed, before onCreate, and reused for both
     * error and progress dialogs.
     */
    private val dialog = DialogHelper(this)

    /**
     * The presenter's scope runs on Dispatchers.Main, so its callbacks to this view need no thread
     * switch.
     */
    private val presenter: LadderHallPresenter = LadderHallPresenter(this)

    override val menuColumnsCount: Int
        get() = 3
    override fun isAuthorizationRequires(): Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_ladder_hall)

        // Controls and listeners are bound before viewDidLoad because the presenter's callbacks
        // write to these views.
        initControls()
        setOnClickListener()

        presenter.viewDidLoad()
    }

    override fun showLadderTable(ladder: Ladder) {
        setLinearRecyclerView(ladder)
    }

    override fun showLadderTime(ladderTime: String) {
        findViewById<TextView>(R.id.ladderTimer).text = ladderTime
    }

    /**
     * Each call builds a fresh layout manager and adapter, replacing any earlier list. The adapter
     * gets presenter.scope, so whatever it launches there ends when onDestroy cancels that scope.
     */
    private fun setLinearRecyclerView(ladder: Ladder) {
        linearLayoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.ladderRecycleView).layoutManager = linearLayoutManager
        findViewById<RecyclerView>(R.id.ladderRecycleView).adapter = LadderRecyclerAdapter(ladder, presenter.scope)
    }

    override fun getLayoutRootElement(): View {
        return rootElement
    }

    override fun onMenuItemClick(id: Int) {
        when (id) {
            STANDINGS -> {
                startActivity(Intent(this, LadderStandingsActivity::class.java))
            }
            SEARCH -> { LadderSearchActivity.newInstance(this) }
            GRAPHICAL_REPORTS -> { GraphicalReportActivity.newInstance(this) }
            MY_STATS -> {
                // A null client, user info or uid all give null here. That null, or an empty uid,
                // falls to onBackPressed instead of opening stats. For example, a uid of "42"
                // opens player info for 42L.
                val userName = HTTPClient.getInstance()?.currentUserInfo?.uid
                if (!userName.isNullOrEmpty()) {
                    LadderPlayerInfoActivity.newInstance(this, userName.toLong())
                } else { onBackPressed() }
            }
            CALCULATORS -> { LadderCalcActivity.newInstance(this) }
            CHALLENGES -> { LadderChallengeListActivity.newInstance(this) }
        }
    }

    private fun setOnClickListener() {
        findViewById<ButtonPlus>(R.id.backButton).setOnClickListener {
            finish()
        }
        findViewById<ButtonPlus>(R.id.menuButton).setOnClickListener {
            showMenu()
        }
        findViewById<ButtonPlus>(R.id.ticketsButton).setOnClickListener {
            openBalanceActivity()
        }
        findViewById<ButtonPlus>(R.id.rulesButton).setOnClickListener {
            LadderRulesActivity.newInstance(this)
        }
    }

    /**
     * Buttons are added in id order 1 to 6 after the base menu setup in super.
     */
    override fun onCreateMenu() {
        super.onCreateMenu()
        menu.addButton(STANDINGS, R.string.STANDINGS_ITEM, R.drawable.standings_icon)
        menu.addButton(SEARCH, R.string.SEARCH_ITEM, R.drawable.search_icon)
        menu.addButton(GRAPHICAL_REPORTS, R.string.GRAPHICAL_REPORTS_ITEM, R.drawable.graphical_reports_icon)
        menu.addButton(MY_STATS, R.string.MY_STATS_ITEM, R.drawable.my_stats_icon)
        menu.addButton(CALCULATORS, R.string.CALCULATORS_ITEM, R.drawable.calculators_icon)
        menu.addButton(CHALLENGES, R.string.CHALLENGES_ITEM, R.drawable.challenge_icon)
    }

    fun initControls() {
        // rootElement is lateinit, so getLayoutRootElement throws if it is called before this
        // runs.
        rootElement = findViewById<RelativeLayout>(R.id.ladderRootElement)
        findViewById<ButtonPlus>(R.id.ticketsButton).text = getString(R.string.MB_TICKET)
        findViewById<ImageView>(R.id.ladderImageView).setImageResource(R.drawable.ladder)
    }

    private fun openBalanceActivity() {
        intent = Intent(this, BalanceActivity::class.java)
        startActivity(intent)
    }

    override fun showError(error: String) {
        dialog.showErrorDialog(error)
    }

    override fun showProgressDialog(show: Boolean) {
        // The presenter passes true before the network read and false once the table and timer are
        // set, including when the read failed.
        if (show) dialog.showProgressDialog() else dialog.hideDialog()
    }

    /**
     * Cancelling the presenter scope stops a pending load and the timers, so the view callbacks are
     * not called on a destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        presenter.onDestroy()
    }

}
