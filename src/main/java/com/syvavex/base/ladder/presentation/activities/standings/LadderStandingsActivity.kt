/*
 * Shows a ladder standings table that the user filters by standings type and by rank range, with
 * each change triggering a fresh fetch. Both dialogs write the shared `currentTypeParameter` and
 * `currentRankParameter` fields and then call `makeRequest`. `makeRequest` fetches with those two
 * values, parses the result into the response class for the current type, and stores it in
 * `responseStanding` for a new adapter. It also reads the response's `total`, and
 * `setCurrentListRank` uses that to decide which rank ranges the next rank dialog offers.
 */
package com.syvavex.base.ladder.presentation.activities.standings

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.syvavex.base.BaseActivity
import com.syvavex.base.R
import com.syvavex.base.ladder.data.StandingsRepository
import com.syvavex.base.ladder.model.standings.RankEnum
import com.syvavex.base.ladder.model.standings.TypeStandingsEnum
import com.syvavex.base.ladder.model.standings.model.ResponseFormerNumberOnes
import com.syvavex.base.ladder.model.standings.model.ResponseLastMonthlyPrizeWinners
import com.syvavex.base.ladder.model.standings.model.ResponseMostGamesPlayed
import com.syvavex.base.ladder.model.standings.model.ResponseMostTourneyGamesWon
import com.syvavex.base.ladder.model.standings.model.ResponseMostTourneysWon
import com.syvavex.base.ladder.model.standings.model.ResponseMostWins
import com.syvavex.base.ladder.model.standings.model.ResponseTopRank
import com.syvavex.base.ladder.model.standings.model.ResponseTopWinsPercent
import com.google.gson.Gson
import com.zenberel.utils.ButtonPlus

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONObject

class LadderStandingsActivity : BaseActivity() {

    /**
     * One repository instance serves every request this screen makes.
     */
    private val standingsRepository: StandingsRepository = StandingsRepository()

    /**
     * Assigned in `onCreate` after `makeRequest` is called, which works because the launched
     * coroutine is posted to the main thread rather than run inline, so the layout manager is in
     * place before any adapter is attached.
     */
    private lateinit var linearLayoutManager : LinearLayoutManager

    /**
     * Read when each request's coroutine body runs, so the values sent are the ones in force at
     * that moment.
     */
    private var currentTypeParameter : TypeStandingsEnum = TypeStandingsEnum.TOP_RANK

    private var currentRankParameter : RankEnum = RankEnum.TOP_500

    /**
     * Holds whichever response class matches the current type; it is only read right after
     * `makeRequest` assigns it.
     */
    private lateinit var responseStanding : Any

    /**
     * Starts at the `TOP_5000` value and is overwritten by each successfully parsed response
     * before `setCurrentListRank` reads it.
     */
    private var total : Int = RankEnum.TOP_5000.valueRank

    /**
     * The order here is the order of the type dialog; a tapped index is turned back into an enum
     * by matching this label.
     */
    private val listTypeStandings = arrayOf(
        TypeStandingsEnum.TOP_RANK.nameTypeStandings,
        TypeStandingsEnum.MOST_WINS.nameTypeStandings,
        TypeStandingsEnum.TOP_WIN_PERCENT.nameTypeStandings,
        TypeStandingsEnum.MOST_GAMES_PLAYED.nameTypeStandings,
        TypeStandingsEnum.MOST_TOURNEY_GAMES_WON.nameTypeStandings,
        TypeStandingsEnum.MOST_TOURNEYS_WON.nameTypeStandings,
        TypeStandingsEnum.FORMER_NUMBER_ONES.nameTypeStandings,
        TypeStandingsEnum.LAST_MONTHLY_PRIZE_WINNERS.nameTypeStandings
    )

    /**
     * Kept in ascending order because `setCurrentListRank` offers only leading prefixes of this
     * array.
     */
    private var listRankStandings = arrayOf(
        RankEnum.TOP_500.nameRank,
        RankEnum.TOP_1000.nameRank,
        RankEnum.TOP_1500.nameRank,
        RankEnum.TOP_2000.nameRank,
        RankEnum.TOP_2500.nameRank,
        RankEnum.TOP_3000.nameRank,
        RankEnum.TOP_3500.nameRank,
        RankEnum.TOP_4000.nameRank,
        RankEnum.TOP_4500.nameRank,
        RankEnum.TOP_5000.nameRank
    )

    /**
     * Backs the rank dialog; it holds all ten labels until the first response narrows it.
     */
    private var currentListRankStandings = arrayOf(
        RankEnum.TOP_500.nameRank,
        RankEnum.TOP_1000.nameRank,
        RankEnum.TOP_1500.nameRank,
        RankEnum.TOP_2000.nameRank,
        RankEnum.TOP_2500.nameRank,
        RankEnum.TOP_3000.nameRank,
        RankEnum.TOP_3500.nameRank,
        RankEnum.TOP_4000.nameRank,
        RankEnum.TOP_4500.nameRank,
        RankEnum.TOP_5000.nameRank
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ladder_standings_activity)

        findViewById<ImageView>(R.id.standingsImageView).setImageResource(R.drawable.ladder)

        findViewById<ButtonPlus>(R.id.backStandingButton).setOnClickListener {
            finish()
        }

        // The button labels start from the field defaults, so they agree with the parameters of
        // the first request.
        findViewById<ButtonPlus>(R.id.typeStandingButton).text = currentTypeParameter.nameTypeStandings
        findViewById<ButtonPlus>(R.id.typeStandingButton).setOnClickListener {
            showTypeStandingDialog()
        }

        findViewById<ButtonPlus>(R.id.topStandingButton).text = currentRankParameter.nameRank
        findViewById<ButtonPlus>(R.id.topStandingButton).setOnClickListener {
            showRankStandingDialog()
        }

        // The first fetch uses `TOP_RANK` and `TOP_500`.
        makeRequest()

        linearLayoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.standingsRecycleView).layoutManager = linearLayoutManager
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Lets the user pick a standings type, then resets the rank to the first range, refreshes both
     * button labels and fetches again.
     */
    fun showTypeStandingDialog() {
        val mBuilder = AlertDialog.Builder(this)
        mBuilder.setCancelable(true)
        mBuilder.setItems(
            listTypeStandings
        ) { dialog, which ->
            currentTypeParameter = when (listTypeStandings[which]) {
                TypeStandingsEnum.TOP_RANK.nameTypeStandings -> {
                    TypeStandingsEnum.TOP_RANK
                }
                TypeStandingsEnum.MOST_WINS.nameTypeStandings -> {
                    TypeStandingsEnum.MOST_WINS
                }
                TypeStandingsEnum.TOP_WIN_PERCENT.nameTypeStandings -> {
                    TypeStandingsEnum.TOP_WIN_PERCENT
                }
                TypeStandingsEnum.MOST_GAMES_PLAYED.nameTypeStandings -> {
                    TypeStandingsEnum.MOST_GAMES_PLAYED
                }
                TypeStandingsEnum.MOST_TOURNEY_GAMES_WON.nameTypeStandings -> {
                    TypeStandingsEnum.MOST_TOURNEY_GAMES_WON
                }
                TypeStandingsEnum.MOST_TOURNEYS_WON.nameTypeStandings -> {
                    TypeStandingsEnum.MOST_TOURNEYS_WON
                }
                TypeStandingsEnum.FORMER_NUMBER_ONES.nameTypeStandings -> {
                    TypeStandingsEnum.FORMER_NUMBER_ONES
                }
                TypeStandingsEnum.LAST_MONTHLY_PRIZE_WINNERS.nameTypeStandings -> {
                    TypeStandingsEnum.LAST_MONTHLY_PRIZE_WINNERS
                }
                else -> {
                    TypeStandingsEnum.TOP_RANK
                }
            }
            // The rank goes back to `TOP_500` because the new type's total may not cover the
            // previously chosen range, and `TOP_500` is the only range every type is offered.
            currentRankParameter = RankEnum.TOP_500
            findViewById<ButtonPlus>(R.id.topStandingButton).text = currentRankParameter.nameRank
            findViewById<ButtonPlus>(R.id.typeStandingButton).text = currentTypeParameter.nameTypeStandings
            // The rank choices for the new type are only recomputed when this request's response
            // arrives.
            makeRequest()
        }
        mBuilder.show()
    }

    /**
     * Offers only the ranges left in `currentListRankStandings` by the last successful response,
     * then stores the choice and fetches again.
     */
    fun showRankStandingDialog() {
        val mBuilder = AlertDialog.Builder(this)
        mBuilder.setCancelable(true)
        mBuilder.setItems(
            currentListRankStandings
        ) { dialog, which ->
            currentRankParameter = when (currentListRankStandings[which]) {
                RankEnum.TOP_500.nameRank -> {
                    RankEnum.TOP_500
                }
                RankEnum.TOP_1000.nameRank -> {
                    RankEnum.TOP_1000
                }
                RankEnum.TOP_1500.nameRank -> {
                    RankEnum.TOP_1500
                }
                RankEnum.TOP_2000.nameRank -> {
                    RankEnum.TOP_2000
                }
                RankEnum.TOP_2500.nameRank -> {
                    RankEnum.TOP_2500
                }
                RankEnum.TOP_3000.nameRank -> {
                    RankEnum.TOP_3000
                }
                RankEnum.TOP_3500.nameRank -> {
                    RankEnum.TOP_3500
                }
                RankEnum.TOP_4000.nameRank -> {
                    RankEnum.TOP_4000
                }
                RankEnum.TOP_4500.nameRank -> {
                    RankEnum.TOP_4500
                }
                RankEnum.TOP_5000.nameRank -> {
                    RankEnum.TOP_5000
                }
                else -> {
                    RankEnum.TOP_500
                }
            }
            findViewById<ButtonPlus>(R.id.topStandingButton).text = currentRankParameter.nameRank
            makeRequest()
        }
        mBuilder.show()
    }

    private fun makeRequest() {
        // Each call launches its own coroutine on a fresh scope; if calls overlap, each one
        // replaces the adapter when it finishes, so the list shows whichever response finished
        // last.
        CoroutineScope(Dispatchers.Main).launch {
            findViewById<View>(R.id.gcProgressBar).visibility = View.VISIBLE
            // The finally block hides the progress bar on failure too. Exceptions are caught
            // below, so a failed fetch or parse leaves the list and rank choices from the previous
            // response.
            try {
                val standings = standingsRepository.getStandings(
                    currentTypeParameter.valueTypeStandings,
                    currentRankParameter.valueRank
                )
                // The `when` covers every type, and the parsed object is kept as `Any` so that the
                // adapter receives it without a common type.
                responseStanding = when (currentTypeParameter) {
                    TypeStandingsEnum.TOP_RANK -> {
                        Gson().fromJson(standings, ResponseTopRank::class.java)
                    }

                    TypeStandingsEnum.MOST_WINS -> {
                        Gson().fromJson(standings, ResponseMostWins::class.java)
                    }

                    TypeStandingsEnum.TOP_WIN_PERCENT -> {
                        Gson().fromJson(standings, ResponseTopWinsPercent::class.java)
                    }

                    TypeStandingsEnum.MOST_GAMES_PLAYED -> {
                        Gson().fromJson(standings, ResponseMostGamesPlayed::class.java)
                    }

                    TypeStandingsEnum.MOST_TOURNEY_GAMES_WON -> {
                        Gson().fromJson(standings, ResponseMostTourneyGamesWon::class.java)
                    }

                    TypeStandingsEnum.MOST_TOURNEYS_WON -> {
                        Gson().fromJson(standings, ResponseMostTourneysWon::class.java)
                    }

                    TypeStandingsEnum.FORMER_NUMBER_ONES -> {
                        Gson().fromJson(standings, ResponseFormerNumberOnes::class.java)
                    }

                    TypeStandingsEnum.LAST_MONTHLY_PRIZE_WINNERS -> {
                        Gson().fromJson(standings, ResponseLastMonthlyPrizeWinners::class.java)
                    }
                }
                // `total` is read from the raw JSON, not from the parsed model, and it must be set
                // before `setCurrentListRank` runs.
                total = JSONObject(standings).get("total") as Int
                setCurrentListRank()
                // Each response gets a new adapter, which replaces the whole list instead of
                // updating rows in place.
                findViewById<RecyclerView>(R.id.standingsRecycleView).adapter = StandingsRecyclerAdapter(responseStanding)

            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // This runs on success and on failure alike.
                findViewById<View>(R.id.gcProgressBar).visibility = View.GONE
            }
        }
    }

    // Offers only the rank ranges covered by the total number of entries.
    private fun setCurrentListRank() {
        // The button is made visible first because the `else` branch below may have hidden it
        // after an earlier response.
        findViewById<ButtonPlus>(R.id.topStandingButton).visibility = View.VISIBLE
        // `LAST_MONTHLY_PRIZE_WINNERS` always goes to the single-range branch whatever its total,
        // as does any total below the `TOP_1000` value.
        if (total >= RankEnum.TOP_1000.valueRank &&
            currentTypeParameter != TypeStandingsEnum.LAST_MONTHLY_PRIZE_WINNERS
        ) {
            if (total >= RankEnum.TOP_1000.valueRank &&
                total < RankEnum.TOP_1500.valueRank
            ) {
                // For example, a total of at least the `TOP_1000` value but below the `TOP_1500`
                // value keeps the first two labels, "top 500" and "top 1000"; each later branch
                // keeps one more label.
                currentListRankStandings = listRankStandings
                    .copyOfRange(
                        0,
                        2
                    )
            } else if (total >= RankEnum.TOP_1500.valueRank &&
                total < RankEnum.TOP_2000.valueRank
            ) {
                currentListRankStandings = listRankStandings
                    .copyOfRange(
                        0,
                        3
                    )
            } else if (total >= RankEnum.TOP_2000.valueRank &&
                total < RankEnum.TOP_2500.valueRank
            ) {
                currentListRankStandings = listRankStandings
                    .copyOfRange(
                        0,
                        4
                    )
            } else if (total >= RankEnum.TOP_2500.valueRank &&
                total < RankEnum.TOP_3000.valueRank
            ) {
                currentListRankStandings = listRankStandings
                    .copyOfRange(
                        0,
                        5
                    )
            } else if (total >= RankEnum.TOP_3000.valueRank &&
                total < RankEnum.TOP_3500.valueRank
            ) {
                currentListRankStandings = listRankStandings
                    .copyOfRange(
                        0,
                        6
                    )
            } else if (total >= RankEnum.TOP_3500.valueRank &&
                total < RankEnum.TOP_4000.valueRank
            ) {
                currentListRankStandings = listRankStandings
                    .copyOfRange(
                        0,
                        7
                    )
            } else if (total >= RankEnum.TOP_4000.valueRank &&
                total < RankEnum.TOP_4500.valueRank
            ) {
                currentListRankStandings = listRankStandings
                    .copyOfRange(
                        0,
                        8
                    )
            } else if (total >= RankEnum.TOP_4500.valueRank &&
                total < RankEnum.TOP_5000.valueRank
            ) {
                currentListRankStandings = listRankStandings
                    .copyOfRange(
                        0,
                        9
                    )
            } else {
                // A total at or above the `TOP_5000` value offers all ten ranges.
                currentListRankStandings = listRankStandings
                    .copyOfRange(
                        0,
                        10
                    )
            }
        } else {
            // With only the first range left, the rank button is hidden, so the user can change
            // only the type.
            currentListRankStandings = listRankStandings.copyOfRange(0, 1)
            findViewById<ButtonPlus>(R.id.topStandingButton).visibility = View.INVISIBLE
        }
    }

    override fun isAuthorizationRequires(): Boolean {
        return true
    }
}
