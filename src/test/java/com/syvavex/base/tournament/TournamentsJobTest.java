/*
 * Checks that a player with tickets can open the tournaments list from the hall menu and reach a
 * tournament's details, with the right id, description and owner. The static openDetails helper is
 * the path the other tournament tests share. It clicks the menu and its Tournaments item, builds
 * the list activity from the intent the hall started, waits for a loaded row and clicks the first
 * one. It then builds the details activity from the intent the list started. It therefore needs a
 * signed-in hall whose menu shows Tournaments, and at least one tournament on the server.
 */
package com.syvavex.base.tournament;

import static com.syvavex.base.StandInSession.nextStarted;
import static com.syvavex.base.StandInSession.shows;
import static com.syvavex.base.StandInSession.signIn;
import static com.syvavex.base.StandInSession.waitFor;
import static com.syvavex.base.StandInSession.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.syvavex.base.R;
import com.syvavex.base.StandInSession;
import com.syvavex.base.StandInTestRunner;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.model.Tournament;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import standin.server.ApiServer;

/** The tournaments list: a money player opens it from the main hall menu, sees what the server offers and opens one. */
@RunWith(StandInTestRunner.class)
public class TournamentsJobTest {

    @After
    public void signOut() {
        StandInSession.signOut();
    }

    @Test
    public void listShowsOfferedTournamentAndOpensItsDetails() throws Exception {
        ApiServer.start();
        ApiServer.register("tom", "whistle1");
        // Fee 5, which the 10 tickets deposited below cover.
        long id = ApiServer.openTournament("tom", "Spring Cup", "Sixteen players, single elimination",
                System.currentTimeMillis() / 1000 + 7200, 5, 60);
        // tickets on the account make a money player, whose menu offers tournaments
        ApiServer.register("tess", "bamboo5");
        ApiServer.deposit("tess", 10);
        MainHallActivity hall = signIn("tess", "bamboo5");
        TournamentDetailsActivity screen = openDetails(hall);

        // The details screen receives the tournament as a serializable extra named tournament; its
        // id must be the one the server returned.
        assertEquals(id, ((Tournament) screen.getIntent().getSerializableExtra("tournament")).getTourneyId());
        View content = screen.findViewById(android.R.id.content);
        assertTrue(shows(content, "Sixteen players, single elimination"));
        assertTrue(shows(content, "tom"));
    }

    /** Opens Tournaments from the hall's menu and there the first tournament; returns its details screen. */
    static TournamentDetailsActivity openDetails(MainHallActivity hall) throws Exception {
        hall.findViewById(R.id.menuButton).performClick();
        View item = withText(hall.getWindow().getDecorView(), hall.getString(R.string.tournaments));
        // Fails here if the menu has no Tournaments item, as for a player without tickets.
        assertNotNull(item);
        item.performClick();
        Intent listIntent = nextStarted(hall, TournamentsListActivity.class);
        TournamentsListActivity list = Robolectric.buildActivity(TournamentsListActivity.class, listIntent).setup().get();
        // The list is reached by position, as the content view's first child, instead of by an id.
        ListView listView = (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
        // Waits for any row containing " starts ", which shows that at least one tournament has
        // loaded.
        waitFor(() -> shows(listView, " starts "));

        // Clicks position 0; when there are several tournaments, the list's order decides which
        // one opens.
        listView.performItemClick(listView.getChildAt(0), 0, 0);
        Intent details = nextStarted(list, TournamentDetailsActivity.class);
        return Robolectric.buildActivity(TournamentDetailsActivity.class, details).setup().get();
    }
}
