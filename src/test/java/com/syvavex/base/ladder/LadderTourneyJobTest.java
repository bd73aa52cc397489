package com.syvavex.base.ladder;

import static com.syvavex.base.StandInSession.shows;
import static com.syvavex.base.StandInSession.signIn;
import static com.syvavex.base.StandInSession.waitFor;
import static com.syvavex.base.StandInSession.withText;
import static com.syvavex.base.ladder.LadderSteps.calculate;
import static com.syvavex.base.ladder.LadderSteps.open;
import static com.syvavex.base.ladder.LadderSteps.openHall;
import static com.syvavex.base.ladder.LadderSteps.standings;
import static com.syvavex.base.ladder.LadderSteps.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syvavex.base.R;
import com.syvavex.base.StandInSession;
import com.syvavex.base.StandInTestRunner;
import com.syvavex.base.ladder.presentation.activities.calc.LadderCalcActivity;
import com.syvavex.base.ladder.presentation.activities.ladderPoints.LadderPointsActivity;
import com.syvavex.base.ladder.presentation.activities.main.LadderHallActivity;
import com.syvavex.base.ladder.presentation.activities.miniTourneys.MinitourneysActivity;
import com.syvavex.base.ladder.presentation.activities.playerInfo.LadderPlayerInfoActivity;
import com.syvavex.base.model.Tournament;
import com.syvavex.base.tournament.TournamentDetailsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.server.ApiServer;
import standin.server.LadderServer;

/**
 * A newcomer's ladder tourneys: their figures on the stats page and in Most Tourney Games Won, the T and M rows of the
 * points statement (the tournament's details, the mini tourney's page), and the provisional rating calculator of a
 * player with two games.
 */
@RunWith(StandInTestRunner.class)
public class LadderTourneyJobTest {

    @After
    public void signOut() {
        // Ends the session so the next test starts signed out.
        StandInSession.signOut();
    }

    @Test
    public void tourneyRowsAndProvisionalRating() throws Exception {
        ApiServer.start();
        ApiServer.register("ravi", "bamboo5");
        ApiServer.register("tom", "whistle1");
        // a win over the last (rank 520), then a loss to rank 519
        LadderServer.play("ravi", "Zoe Wolfe");
        LadderServer.play("Yuki Wolfe", "ravi");
        // The start is given in epoch seconds, an hour ago, so the cup has already been played.
        long cup = ApiServer.openTournament("tom", "Spring Cup", "Eight players, single elimination",
                System.currentTimeMillis() / 1000 - 3600, 5, 60);
        // ravi beat Bruno Adams, lost to Alice Adams and beat her again: 3 games, 2 won. The
        // placings then give ravi first of three.
        LadderServer.tourneyResult(cup, new String[][] {{"ravi", "Bruno Adams"}, {"Alice Adams", "ravi"}, {"ravi", "Alice Adams"}},
                "ravi", "Alice Adams", "Bruno Adams");
        // Chen Adams first, ravi second of two.
        long mini = LadderServer.miniTourneyResult("Friday Mini", "Chen Adams", "ravi");
        LadderHallActivity hall = openHall(signIn("ravi", "bamboo5"));

        LadderPlayerInfoActivity stats = open(hall, hall.getString(R.string.MY_STATS_ITEM), LadderPlayerInfoActivity.class);
        RecyclerView cells = stats.findViewById(R.id.recycler);
        // One ladder game won and one lost.
        waitFor(() -> shows(cells, "1 / 1"));
        // below: two tourneys played, one won; three tourney games played, two won
        cells.scrollToPosition(13);
        waitFor(() -> shows(cells, "2 / 1") && shows(cells, "3 / 2"));
        // this week's games, at the end: the opponents' ranks read as ranks
        cells.scrollToPosition(cells.getAdapter().getItemCount() - 1);
        waitFor(() -> withText(cells, "521") != null && withText(cells, "519") != null);

        cells.scrollToPosition(0);
        waitFor(() -> cells.findViewHolderForAdapterPosition(1) != null);
        // Row 0 is a header, so the first cell is row 1. It must be laid out again after scrolling
        // back before it can be tapped.
        cells.findViewHolderForAdapterPosition(1).itemView.performClick();
        LadderPointsActivity statement = started(stats, LadderPointsActivity.class);
        View points = statement.findViewById(R.id.content_recycler);
        // 10 + 1 for the games, 30 for the cup won of three, 10 for the mini tourney's second place of two
        waitFor(() -> shows(points, "Points: 51") && shows(points, "Spring Cup: place 1 of 3"));

        withText(points, "Friday Mini: place 2 of 2").performClick();
        WebView page = started(statement, MinitourneysActivity.class).findViewById(R.id.webview);
        // The mini tourney's page is picked by the id returned when its result was entered.
        assertEquals("https://www.boardgames-hub.example/cgi-bin/show_mt.plx?tid=" + mini, shadowOf(page).getLastLoadedUrl());

        withText(points, "Spring Cup: place 1 of 3").performClick();
        TournamentDetailsActivity details = started(statement, TournamentDetailsActivity.class);
        assertEquals(cup, ((Tournament) details.getIntent().getSerializableExtra("tournament")).getTourneyId());
        assertTrue(shows(details.findViewById(android.R.id.content), "Eight players, single elimination"));

        // Most Tourney Games Won: ravi first, with those games and tourneys
        View first = standings(hall, 4, "NTOURNEY\nGAMES\nWON").findViewHolderForAdapterPosition(1).itemView;
        assertTrue(shows(first, "ravi"));
        // 3 tourney games played, 2 of them won, and 2 tourneys played.
        assertEquals("3", ((TextView) first.findViewById(R.id.stand_6_col_3)).getText().toString());
        assertEquals("2", ((TextView) first.findViewById(R.id.stand_6_col_4)).getText().toString());
        assertEquals("2", ((TextView) first.findViewById(R.id.stand_6_col_5)).getText().toString());

        // under 20 games the rating is provisional: the opponents' average, this one counted (the two before average
        // 1264), plus 400 x (wins - losses) / games; a change is held to 50 points
        LadderCalcActivity calc = open(hall, hall.getString(R.string.CALCULATORS_ITEM), LadderCalcActivity.class);
        EditText mine = calc.findViewById(R.id.myRating);
        waitFor(() -> mine.getText().length() > 0);
        // The calculator starts from the player's own current rating.
        assertEquals("1480", mine.getText().toString());
        // against 1600: a win gives 1376 + 133, a loss 1376 - 133, held at 1430
        assertEquals("1509 / 1430", calculate(calc, "1600"));
        // against 2200: a win gives 1576 + 133, held at 1530, a loss 1576 - 133
        assertEquals("1530 / 1443", calculate(calc, "2200"));
    }
}
