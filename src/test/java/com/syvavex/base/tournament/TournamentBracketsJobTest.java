/*
 * Sets up a four-player tournament on the ApiServer and signs in as the last entrant. It checks
 * that the details screen first lists the sign-ups, and then, after the server starts the
 * tournament and refresh is tapped, hides that list and shows a two-level bracket. The order
 * matters: the tournament is started only after the participants are on screen and refresh is
 * visible again. That way the screen's first load sees it pending, and only the tapped refresh
 * sees it started.
 */
package com.syvavex.base.tournament;

import static com.syvavex.base.StandInSession.shows;
import static com.syvavex.base.StandInSession.signIn;
import static com.syvavex.base.StandInSession.waitFor;
import static com.syvavex.base.tournament.TournamentsJobTest.openDetails;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;

import com.syvavex.base.R;
import com.syvavex.base.StandInSession;
import com.syvavex.base.StandInTestRunner;
import com.syvavex.base.model.Tournament;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.server.ApiServer;

/** A participant watches the bracket: the sign-ups while pending, the single-elimination draw once it has started. */
@RunWith(StandInTestRunner.class)
public class TournamentBracketsJobTest {

    @After
    public void signOut() {
        StandInSession.signOut();
    }

    @Test
    public void startedTournamentShowsItsBracket() throws Exception {
        ApiServer.start();
        ApiServer.register("tom", "whistle1");
        // Starts 7200 s from now, in epoch seconds, with an entry fee of 0 and 60 s a move, as in
        // the other tournament tests.
        long id = ApiServer.openTournament("tom", "Autumn Cup", "Four players", System.currentTimeMillis() / 1000 + 7200, 0, 60);
        // Signs up in this order: ann, bob, cid, dan. The pairing asserted below is built from
        // this order.
        for (String name : new String[] {"ann", "bob", "cid", "dan"}) {
            ApiServer.register(name, "pung" + name);
            ApiServer.deposit(name, 1);
            ApiServer.signUp(name, id);
        }
        TournamentDetailsActivity details = openDetails(signIn("dan", "pungdan"));
        View participants = details.findViewById(R.id.participantsContainer);
        // Waits rather than checking at once, because the participants appear only after the
        // screen's own load.
        waitFor(() -> shows(participants, "ann") && shows(participants, "cid"));

        // the refresh button shows again once the screen's own first load is over; a tap before that is ignored
        View refresh = details.findViewById(R.id.refreshButton);
        waitFor(() -> refresh.getVisibility() == View.VISIBLE);
        // Started only now, after the first load, so that the refresh tap is what brings in the
        // started state.
        ApiServer.startTournament(id);
        refresh.performClick();
        TournamentGridView bracket = details.findViewById(R.id.winnersGraphView);
        waitFor(() -> bracket.getVisibility() == View.VISIBLE && bracket.getGrid() != null);
        // Once the bracket shows, the participants container is GONE.
        assertEquals(View.GONE, participants.getVisibility());
        // first round: first against third signed up, second against fourth; the final still to come
        Tournament.SingleElimGrid grid = bracket.getGrid();
        // Four players give 2 levels: level 0 has the two first-round matches, and level 1 holds
        // the final.
        assertEquals(2, grid.getLevelsCount());
        assertEquals("ann", grid.getMatches(0).get(0).getParticipant(0).name);
        assertEquals("cid", grid.getMatches(0).get(0).getParticipant(1).name);
        assertEquals("bob", grid.getMatches(0).get(1).getParticipant(0).name);
        assertEquals("dan", grid.getMatches(0).get(1).getParticipant(1).name);
        // The final's first seat is still null, since no first-round match has been played.
        assertNull(grid.getMatches(1).get(0).getParticipant(0));
    }
}
