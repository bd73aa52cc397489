package com.syvavex.base.tournament;

import static com.syvavex.base.StandInSession.nextStarted;
import static com.syvavex.base.StandInSession.shows;
import static com.syvavex.base.StandInSession.signIn;
import static com.syvavex.base.StandInSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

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
        long id = ApiServer.openTournament("Spring Cup", "Sixteen players, single elimination",
                System.currentTimeMillis() / 1000 + 7200);
        // tickets on the account make a money player, whose menu offers tournaments
        ApiServer.register("tess", "bamboo5");
        ApiServer.deposit("tess", 10);
        MainHallActivity hall = signIn("tess", "bamboo5");

        hall.findViewById(R.id.menuButton).performClick();
        View item = findText(hall.getWindow().getDecorView(), hall.getString(R.string.tournaments));
        assertNotNull(item);
        item.performClick();
        Intent listIntent = nextStarted(hall, TournamentsListActivity.class);
        TournamentsListActivity list = Robolectric.buildActivity(TournamentsListActivity.class, listIntent).setup().get();
        View content = list.findViewById(android.R.id.content);
        waitFor(() -> shows(content, "Spring Cup starts at"));

        ListView listView = (ListView) ((ViewGroup) content).getChildAt(0);
        listView.performItemClick(listView.getChildAt(0), 0, 0);
        Intent details = nextStarted(list, TournamentDetailsActivity.class);
        assertEquals(id, ((Tournament) details.getSerializableExtra("tournament")).getTourneyId());
        TournamentDetailsActivity screen = Robolectric.buildActivity(TournamentDetailsActivity.class, details).setup().get();
        assertTrue(shows(screen.findViewById(android.R.id.content), "Sixteen players, single elimination"));
    }

    private static View findText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
