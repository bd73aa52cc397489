/*
 * Checks the ladder screens for one registered player, reaching each screen from the ladder hall
 * menu through the LadderSteps helpers. Before sign-in, LadderServer sets up the ladder in a fixed
 * order. The month closes first, so the prize list keeps the standings as they were at that point.
 * The player's 19 games then count toward this month's stats, report and points. The test covers
 * the stats cells, the points statement, the graphical report, last month's prize winners and the
 * rating calculator.
 */
package com.syvavex.base.ladder;

import static com.syvavex.base.StandInSession.shows;
import static com.syvavex.base.StandInSession.signIn;
import static com.syvavex.base.StandInSession.waitFor;
import static com.syvavex.base.ladder.LadderSteps.calculate;
import static com.syvavex.base.ladder.LadderSteps.open;
import static com.syvavex.base.ladder.LadderSteps.openHall;
import static com.syvavex.base.ladder.LadderSteps.standings;
import static com.syvavex.base.ladder.LadderSteps.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syvavex.base.R;
import com.syvavex.base.StandInSession;
import com.syvavex.base.StandInTestRunner;
import com.syvavex.base.ladder.presentation.activities.calc.LadderCalcActivity;
import com.syvavex.base.ladder.presentation.activities.graphicalReport.GraphicalReportActivity;
import com.syvavex.base.ladder.presentation.activities.ladderPoints.LadderPointsActivity;
import com.syvavex.base.ladder.presentation.activities.main.LadderHallActivity;
import com.syvavex.base.ladder.presentation.activities.playerInfo.LadderPlayerInfoActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.server.ApiServer;
import standin.server.LadderServer;

/**
 * A ladder player's own stats and points statement, this month's graphical report, last month's prize winners and the
 * rating calculator.
 */
@RunWith(StandInTestRunner.class)
public class LadderStatsJobTest {

    @After
    public void signOut() {
        // Clears the session so the next test's signIn starts fresh.
        StandInSession.signOut();
    }

    @Test
    public void myStatsPointsReportAndCalculators() throws Exception {
        ApiServer.start();
        ApiServer.register("nils", "bamboo5");
        // the month closes with Jonas Adams 10th; a game after it puts Kira Adams there
        LadderServer.closeMonth();
        // This game is played after the close, so it changes the current standings but not the
        // prize list.
        LadderServer.play("Kira Adams", "Jonas Adams");
        // 19 games: the calculator's next game is the 20th, rated with the K-factor formula
        for (int i = 0; i < 19; i++) LadderServer.play("nils", "Zoe Wolfe");
        LadderHallActivity hall = openHall(signIn("nils", "bamboo5"));

        LadderPlayerInfoActivity stats = open(hall, hall.getString(R.string.MY_STATS_ITEM), LadderPlayerInfoActivity.class);
        RecyclerView cells = stats.findViewById(R.id.recycler);
        // rank 520 (Zoe Wolfe's place), 19 won this week
        waitFor(() -> shows(cells, "520") && shows(cells, "19 / 0"));
        // The nickname is a separate view, not one of the recycler cells.
        assertEquals("nils", ((TextView) stats.findViewById(R.id.nickname)).getText().toString());

        // The cell at adapter position 1 opens the points statement.
        cells.findViewHolderForAdapterPosition(1).itemView.performClick();
        View points = started(stats, LadderPointsActivity.class).findViewById(R.id.content_recycler);
        // 19 wins give 190 points, 10 for each win.
        waitFor(() -> shows(points, "Points: 190") && shows(points, "Won vs Zoe Wolfe"));

        View report = open(hall, hall.getString(R.string.GRAPHICAL_REPORTS_ITEM), GraphicalReportActivity.class)
                .findViewById(R.id.graphicalRecycleView);
        waitFor(() -> shows(report, "nils") && shows(report, "Zoe Wolfe"));
        // the starting ladder's games are older than this month
        assertFalse(shows(report, "Alice Adams"));

        // Last Monthly Prize Winners: the top 10 when the month closed
        RecyclerView prizes = standings(hall, 7, "DATE");
        assertEquals(11, prizes.getAdapter().getItemCount());
        prizes.scrollToPosition(10);
        // A RecyclerView only binds rows that are on screen, so the test scrolls to tenth place
        // and waits for that row to exist before reading it.
        waitFor(() -> prizes.findViewHolderForAdapterPosition(10) != null);
        assertTrue(shows(prizes.findViewHolderForAdapterPosition(10).itemView, "Jonas Adams"));

        LadderCalcActivity calc = open(hall, hall.getString(R.string.CALCULATORS_ITEM), LadderCalcActivity.class);
        EditText mine = calc.findViewById(R.id.myRating);
        // The calculator fills in the player's own rating when it loads; the test waits for that
        // before replacing it with 1500.
        waitFor(() -> mine.getText().length() > 0);
        mine.setText("1500");
        // At 1500 against 1000, a win gains 2 and a loss costs 30; against 2400, a win gains 32
        // and a loss costs nothing.
        assertEquals("1502 / 1470", calculate(calc, "1000"));
        assertEquals("1532 / 1500", calculate(calc, "2400"));
        // A rating of 900 is below the calculator's minimum, so both results show the refusal
        // message.
        assertEquals("Rating must be > 1000 / Rating must be > 1000", calculate(calc, "900"));
    }
}
