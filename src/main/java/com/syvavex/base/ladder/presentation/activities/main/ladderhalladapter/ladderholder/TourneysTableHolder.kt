/*
 * A RecyclerView row holder that shows a tourney's start time and name, runs a countdown to its
 * start, and opens a details screen when tapped. bind fills the views and sets the click handler,
 * and starts a Timer countdown in the given scope when needed; timerTourney records which
 * tourney's callbacks may write the row.
 */
package com.syvavex.base.ladder.presentation.activities.main.ladderhalladapter.ladderholder

import android.content.Intent
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.syvavex.base.R
import com.syvavex.base.ladder.model.Tourneys
import com.syvavex.base.ladder.utils.Timer
import com.syvavex.base.model.Tournament
import com.syvavex.base.tournament.TournamentDetailsActivity
import kotlinx.coroutines.CoroutineScope

class TourneysTableHolder(itemView: View, private val scope: CoroutineScope): RecyclerView.ViewHolder(itemView) {
    var startTime: TextView? = itemView.findViewById(R.id.startTime)
   var tourneyName: TextView? = itemView.findViewById(R.id.nameLadderTourney)
    var reverseTimerTourney: TextView? = itemView.findViewById(R.id.reverseTimerTourney)
    var isStartTimer = true
    /**
     * Compared by identity in the countdown callback, so a holder rebound to a different tourney
     * object ignores text from its earlier countdowns.
     */
    private var timerTourney: Tourneys? = null

    fun bind(tourney: Tourneys) {
        // The !! throws if the row layout lacks these ids.
        startTime!!.text = tourney.startTime
        tourneyName!!.text = tourney.name
        itemView.setOnClickListener {
            showTourneyInfo(tourney)
        }
        // The countdown is started on the first bind and whenever the start time changes
        if(isStartTimer || timerTourney?.startTime != tourney.startTime) {
            // Only the countdown of the tourney currently bound to this holder updates the row.
            isStartTimer = false
            timerTourney = tourney
        Timer().getStartsIn(tourney.startTime, scope) {
            if (timerTourney === tourney) reverseTimerTourney!!.text = it
        }
        }
    }
    fun showTourneyInfo(tourney: Tourneys) {
        // The Tourneys row is converted to a Tournament, which is sent under the "tournament"
        // extra key.
        val myTourney = Tournament(tourney)
        val intent = Intent(itemView.context, TournamentDetailsActivity::class.java)
            intent.putExtra("tournament", myTourney)
            ContextCompat.startActivity(itemView.context, intent, null)
    }
}
