package com.syvavex.base.ladder;

import static com.syvavex.base.StandInSession.shows;
import static com.syvavex.base.StandInSession.signIn;
import static com.syvavex.base.StandInSession.waitFor;
import static com.syvavex.base.ladder.LadderSteps.open;
import static com.syvavex.base.ladder.LadderSteps.openHall;
import static com.syvavex.base.ladder.LadderSteps.started;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.syvavex.base.R;
import com.syvavex.base.StandInSession;
import com.syvavex.base.StandInTestRunner;
import com.syvavex.base.ladder.presentation.activities.main.LadderHallActivity;
import com.syvavex.base.ladder.presentation.activities.rules.LadderRulesActivity;
import com.syvavex.base.ladder.presentation.activities.search.LadderSearchActivity;
import com.syvavex.base.ladder.presentation.activities.standings.LadderStandingsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

/** The ladder hall with its top 20, its rules page, the standings of another rank range and a player search. */
@RunWith(StandInTestRunner.class)
public class LadderHallJobTest {

    @After
    public void signOut() {
        StandInSession.signOut();
    }

    @Test
    public void hallRulesStandingsAndSearch() throws Exception {
        LadderHallActivity hall = openHall(signIn("hana", "bamboo5"));
        RecyclerView table = hall.findViewById(R.id.ladderRecycleView);
        // rank 1 heads the first column, rank 20 ends the last, in the fifth row
        waitFor(() -> shows(table, "Alice Adams"));
        table.scrollToPosition(5);
        waitFor(() -> shows(table, "Tara Adams"));

        hall.findViewById(R.id.rulesButton).performClick();
        WebView rules = started(hall, LadderRulesActivity.class).findViewById(R.id.rules_content_web_view);
        assertEquals("https://games.example/ladder_rules_p.shtml", shadowOf(rules).getLastLoadedUrl());

        LadderStandingsActivity standings = open(hall, hall.getString(R.string.STANDINGS_ITEM), LadderStandingsActivity.class);
        View list = standings.findViewById(R.id.standingsRecycleView);
        waitFor(() -> shows(list, "Alice Adams"));
        standings.findViewById(R.id.topStandingButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // "501 to 1000": rank 501 first
        waitFor(() -> shows(list, "Gita Wolfe") && !shows(list, "Alice Adams"));

        LadderSearchActivity search = open(hall, hall.getString(R.string.SEARCH_ITEM), LadderSearchActivity.class);
        EditText name = search.findViewById(R.id.searchPlayerEditText);
        RecyclerView found = search.findViewById(R.id.searchPlayersRecycler);
        name.setText("ice a");
        waitFor(() -> shows(found, "Alice Adams"));
        assertEquals(1, found.getAdapter().getItemCount());
        name.setText("");
        waitFor(() -> found.getAdapter().getItemCount() == 0);
    }
}
