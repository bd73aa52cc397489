/*
 * Walks the ladder hall's screens in one signed-in session against the ApiServer, after a
 * tournament is opened that starts two hours from now. It checks the hall's top table and tourney
 * row, the tourney's details, and the rules page URL. It also switches the standings type and rank
 * range, searches players, and opens an account's stats. The hall is kept under its
 * ActivityController so the test can destroy it at the end and check that its timers stop. The
 * later screens are opened from the hall's menu by LadderSteps.open.
 */
package com.syvavex.base.ladder;

import static com.syvavex.base.StandInSession.shows;
import static com.syvavex.base.StandInSession.signIn;
import static com.syvavex.base.StandInSession.waitFor;
import static com.syvavex.base.ladder.LadderSteps.hallScreen;
import static com.syvavex.base.ladder.LadderSteps.open;
import static com.syvavex.base.ladder.LadderSteps.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syvavex.base.R;
import com.syvavex.base.StandInSession;
import com.syvavex.base.StandInTestRunner;
import com.syvavex.base.ladder.presentation.activities.main.LadderHallActivity;
import com.syvavex.base.ladder.presentation.activities.playerInfo.LadderPlayerInfoActivity;
import com.syvavex.base.ladder.presentation.activities.rules.LadderRulesActivity;
import com.syvavex.base.ladder.presentation.activities.search.LadderSearchActivity;
import com.syvavex.base.ladder.presentation.activities.standings.LadderStandingsActivity;
import com.syvavex.base.model.Tournament;
import com.syvavex.base.tournament.TournamentDetailsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import standin.server.ApiServer;

/**
 * The ladder hall with its top 20 and a tourney that opens its details, its rules page, the standings (Most Wins, another
 * rank range), a player search, and the stats page of an account not on the ladder yet.
 */
@RunWith(StandInTestRunner.class)
public class LadderHallJobTest {

    @After
    public void signOut() {
        StandInSession.signOut();
    }

    @Test
    public void hallTourneyRulesStandingsSearchAndStats() throws Exception {
        ApiServer.start();
        ApiServer.register("tom", "whistle1");
        // The start time is in seconds: the current time in milliseconds divided by 1000, plus
        // 7200 seconds, which is two hours.
        long cup = ApiServer.openTournament("tom", "Spring Cup", "Sixteen players, single elimination",
                System.currentTimeMillis() / 1000 + 7200, 5, 60);
        // hallScreen keeps the controller rather than just the activity, so the hall can be
        // paused, stopped and destroyed below.
        ActivityController<LadderHallActivity> hallScreen = hallScreen(signIn("hana", "bamboo5"));
        LadderHallActivity hall = hallScreen.get();
        RecyclerView table = hall.findViewById(R.id.ladderRecycleView);
        // rank 1 heads the first column, rank 20 ends the last, in the fifth row
        waitFor(() -> shows(table, "Alice Adams"));
        // Scrolling lays out row 5, where the last ranks sit.
        table.scrollToPosition(5);
        waitFor(() -> shows(table, "Tara Adams"));

        // the tourney row, after the top 20, its footer and the tourneys' header, opens the tournament's details
        table.scrollToPosition(8);
        // Row 8 must be bound before it is clicked, because findViewHolderForAdapterPosition
        // returns null for a row that is not.
        waitFor(() -> table.findViewHolderForAdapterPosition(8) != null && shows(table, "Spring Cup"));
        table.findViewHolderForAdapterPosition(8).itemView.performClick();
        TournamentDetailsActivity details = started(hall, TournamentDetailsActivity.class);
        // The details screen gets the whole Tournament as a serializable extra, and its id must be
        // the one openTournament returned.
        assertEquals(cup, ((Tournament) details.getIntent().getSerializableExtra("tournament")).getTourneyId());
        assertTrue(shows(details.findViewById(android.R.id.content), "Sixteen players, single elimination"));

        hall.findViewById(R.id.rulesButton).performClick();
        WebView rules = started(hall, LadderRulesActivity.class).findViewById(R.id.rules_content_web_view);
        // getLastLoadedUrl gives the URL the rules WebView was last told to load, so this checks
        // the address without fetching it.
        assertEquals("https://games.example/ladder_rules_p.shtml", shadowOf(rules).getLastLoadedUrl());

        LadderStandingsActivity standings = open(hall, hall.getString(R.string.STANDINGS_ITEM), LadderStandingsActivity.class);
        RecyclerView list = standings.findViewById(R.id.standingsRecycleView);
        waitFor(() -> shows(list, "Alice Adams"));
        standings.findViewById(R.id.typeStandingButton).performClick();
        // clickOnItem(1) picks the second entry of the type dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Most Wins: Bruno Adams won 1 of his 2 games (lost to Alice Adams, beat Chen Adams)
        waitFor(() -> shows(list, "NWINS") && list.findViewHolderForAdapterPosition(2) != null
                && shows(list.findViewHolderForAdapterPosition(2).itemView, "Bruno Adams"));
        View bruno = list.findViewHolderForAdapterPosition(2).itemView;
        // Column 3 holds the wins, 1, and column 4 the games played, 2.
        assertEquals("1", ((TextView) bruno.findViewById(R.id.stand_5_col_3)).getText().toString());
        assertEquals("2", ((TextView) bruno.findViewById(R.id.stand_5_col_4)).getText().toString());
        standings.findViewById(R.id.topStandingButton).performClick();
        // Index 1 here picks the second entry of the rank range dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // "501 to 1000": rank 501 first
        waitFor(() -> shows(list, "Gita Wolfe") && !shows(list, "Alice Adams"));

        LadderSearchActivity search = open(hall, hall.getString(R.string.SEARCH_ITEM), LadderSearchActivity.class);
        EditText name = search.findViewById(R.id.searchPlayerEditText);
        RecyclerView found = search.findViewById(R.id.searchPlayersRecycler);
        // "ice a" matches inside "Alice Adams" only if case is ignored, and exactly one row may
        // match.
        name.setText("ice a");
        waitFor(() -> shows(found, "Alice Adams"));
        assertEquals(1, found.getAdapter().getItemCount());
        name.setText("");
        // An emptied query must leave no rows at all.
        waitFor(() -> found.getAdapter().getItemCount() == 0);

        // an account with no ladder game yet: its name above the "not a ladder player" panel
        LadderPlayerInfoActivity stats = open(hall, hall.getString(R.string.MY_STATS_ITEM), LadderPlayerInfoActivity.class);
        TextView nickname = stats.findViewById(R.id.nickname);
        // The nickname is read only after the panel shows, so the profile has loaded.
        waitFor(() -> stats.findViewById(R.id.notLadderPlayer).getVisibility() == View.VISIBLE);
        assertEquals("hana", nickname.getText().toString());

        // closing the hall stops its clock and the tourney's countdown
        TextView clock = hall.findViewById(R.id.ladderTimer);
        // The countdown is read from the tourney row, which is still bound from the click above.
        TextView countdown = table.findViewHolderForAdapterPosition(8).itemView.findViewById(R.id.reverseTimerTourney);
        String time = clock.getText().toString();
        String startsIn = countdown.getText().toString();
        // Takes the hall through the lifecycle in order up to destroy, as the system would close
        // it.
        hallScreen.pause().stop().destroy();
        // Real time and the main looper's clock both move past the next second and minute, so any
        // tick still scheduled would run and change the texts.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(time, clock.getText().toString());
        assertEquals(startsIn, countdown.getText().toString());
    }
}
