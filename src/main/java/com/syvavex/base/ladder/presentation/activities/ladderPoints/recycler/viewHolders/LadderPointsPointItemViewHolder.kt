/*
 * Binds one statement row: time, fee, the points stamp and the points change go into text views,
 * and the event text goes onto the status button. The entry's type decides what the button does.
 * Types Z, G and C disable it, M opens a mini-tourney page, and T fetches the tournament as JSON,
 * builds a Tournament from its "tourney" object and starts TournamentDetailsActivity. Any other
 * type leaves the button enabled, but a click does nothing.
 */
package com.syvavex.base.ladder.presentation.activities.ladderPoints.recycler.viewHolders

import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syvavex.base.R
import com.syvavex.base.ladder.data.PointsRepository
import com.syvavex.base.ladder.model.points.MatchItem
import com.syvavex.base.ladder.presentation.activities.miniTourneys.MinitourneysActivity
import com.syvavex.base.model.Tournament
import com.syvavex.base.tournament.TournamentDetailsActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class LadderPointsPointItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * Each row holder creates its own repository, which it uses only for the T lookups.
     */
    val pointsRepository = PointsRepository()
    private val context: Context = itemView.context

    fun setItem(matchItem: MatchItem) {
        // Holders are recycled, so the button is re-enabled first. Otherwise a row that earlier
        // showed a Z, G or C entry would stay disabled.
        itemView.findViewById<Button>(R.id.status).isEnabled = true
        itemView.findViewById<TextView>(R.id.time).text = matchItem.transTime
        itemView.findViewById<Button>(R.id.status).text = matchItem.event

        // A disabled button delivers no clicks, so a listener left over from an earlier binding is
        // not triggered here.
        if (matchItem.type == "Z" || matchItem.type == "G" || matchItem.type == "C") {
            itemView.findViewById<Button>(R.id.status).isEnabled = false
        } else {
            // The listener is replaced on every bind and captures this matchItem, so clicks always
            // act on the entry currently shown.
            itemView.findViewById<Button>(R.id.status).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    when (matchItem.type) {
                        "M" -> {
                            // The tourneyID is appended to the query string as it is, without
                            // encoding.
                            val buf: String =
                                "https://www.boardgames-hub.example" + "/cgi-bin/show_mt.plx?tid=" + matchItem.tourneyID
                            MinitourneysActivity.newInstance(context, buf)
                        }
                        "T" -> {
                            // Exceptions from the request or the JSON parsing are caught here,
                            // so a failed lookup is logged and nothing is opened.
                            CoroutineScope(Dispatchers.Main).launch {
                                try {
                                    val tournamentInfo: String = pointsRepository.getTournamentResponse(tid = matchItem.tourneyID)

                                    // Parsing fails if the response is not a JSON object or has no
                                    // "tourney" object, and the catch below handles it.
                                    val json: JSONObject = JSONObject(tournamentInfo)
                                    val tournament: Tournament = Tournament(json.getJSONObject("tourney"))
                                    Intent(context, TournamentDetailsActivity::class.java).also { intent ->
                                        intent.putExtra("tournament", tournament)
                                        context.startActivity(intent)
                                    }
                                } catch (e: Exception) {
                                    Log.e("LadderPoints", "Tournament lookup failed", e)
                                }
                            }
                        }
                    }
                }
            })
        }

        // These fields are set on every bind, whatever the entry type, so recycled rows never keep
        // old values.
        itemView.findViewById<TextView>(R.id.fee).text = matchItem.fee
        itemView.findViewById<TextView>(R.id.ladder_points).text = matchItem.pointsStamp.toString()
        itemView.findViewById<TextView>(R.id.points_up).text = matchItem.points.toString()
    }
}
