/*
 * Shows the pending tournaments of the current game, sorted by start, and opens a tournament's
 * details when it is tapped. onCreate reads the optional type extra and sets up a list whose
 * adapter creates TournamentCell rows itself. Each onResume runs a "tourneys" request on a
 * background dispatcher, keeps only PENDING entries, sorts them and replaces the adapter's
 * contents on the main thread. The coroutine scope lives exactly as long as the activity, because
 * onDestroy cancels it.
 */
package com.syvavex.base.tournament

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView

import com.syvavex.base.BaseActivity
import com.syvavex.base.Game
import com.syvavex.base.R
import com.syvavex.base.httpserver.ApiWrapper
import com.syvavex.base.model.Tournament
import com.syvavex.base.model.TournamentType
import com.zenberel.utils.MessageBox

import java.util.Collections

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray

/**
 * The pending tournaments in start order ("tourneys" request); tapping one opens its details.
 * The optional tournament type chooses between the regular and the ACC list.
 */
class TournamentsListActivity : BaseActivity() {

    private val scope = CoroutineScope(Dispatchers.Main)
    /**
     * Null means no "acc" parameter is sent, so the server's default list is requested.
     */
    private var tournamentType: TournamentType? = null
    private lateinit var adapter: ArrayAdapter<Tournament>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The extra holds a TournamentType ordinal; -1, the default when the extra is absent,
        // leaves the type null.
        val typeOrdinal = intent.getIntExtra(INTENT_PARAM_TOURNAMENT_TYPE, -1)
        if (typeOrdinal >= 0) {
            tournamentType = TournamentType.values()[typeOrdinal]
        }
        // Any type other than CRIBBAGE_ACC, including none, gets the regular title.
        setTitle(if (tournamentType == TournamentType.CRIBBAGE_ACC) R.string.tournaments_acc else R.string.tournaments)

        // The layout id 0 is never inflated, because getView reuses or creates a TournamentCell
        // directly.
        adapter = object : ArrayAdapter<Tournament>(this, 0, ArrayList<Tournament>()) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val cell = convertView as? TournamentCell ?: TournamentCell(context, null)
                // Each bind restarts the cell's text through refreshTime.
                cell.setTournament(getItem(position))
                return cell
            }
        }
        val listView = ListView(this)
        listView.adapter = adapter
        listView.setOnItemClickListener { _, _, position, _ ->
            navigator.startTournamentDetailsActivity(adapter.getItem(position))
        }
        setContentView(listView)
    }

    override fun onResume() {
        super.onResume()
        // The list is reloaded on every resume, so returning from a tournament's details refreshes
        // it.
        loadTournaments()
    }

    override fun isAuthorizationRequires(): Boolean = true

    private fun loadTournaments() {
        scope.launch {
            // The network call runs off the main thread; any exception becomes a null result,
            // which the parsing step below then reports.
            val result = withContext(Dispatchers.Default) {
                val params = HashMap<String, String>()
                params["gameid"] = Game.getInstance().gameId.toString()
                if (tournamentType != null) {
                    params["acc"] = if (tournamentType == TournamentType.CRIBBAGE_ACC) "1" else "0"
                }
                try {
                    ApiWrapper.requestAction("tourneys", params)
                } catch (e: Exception) {
                    null
                }
            }
            val tournaments = ArrayList<Tournament>()
            try {
                // The tournament list sits under key "P" of the reply.
                val array = JSONArray(result?.get("P"))
                for (i in 0 until array.length()) {
                    val tournament = Tournament(array.getJSONObject(i))
                    // Running and finished tournaments are dropped from the list.
                    if (tournament.status == Tournament.Status.PENDING) {
                        tournaments.add(tournament)
                    }
                }
            } catch (e: Exception) {
                // No reply or no list: nothing is shown but the error.
                MessageBox.show(this@TournamentsListActivity, R.string.error, R.string.try_again)
            }
            // The sort uses Tournament.compareTo, so tournaments appear by start time and then by
            // id.
            Collections.sort(tournaments)
            // The adapter is always cleared, so after an error it shows only the tournaments
            // parsed before the failure, possibly none.
            adapter.clear()
            adapter.addAll(tournaments)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // A request still in flight must not touch the list after destruction.
        scope.cancel()
    }

    companion object {
        /**
         * The extra's value is a TournamentType ordinal, read with getIntExtra.
         */
        const val INTENT_PARAM_TOURNAMENT_TYPE = "INTENT_PARAM_TOURNAMENT_TYPE"
    }
}
