package com.syvavex.base.tournament;

import static com.syvavex.base.StandInSession.nextStarted;
import static com.syvavex.base.StandInSession.shows;
import static com.syvavex.base.StandInSession.signIn;
import static com.syvavex.base.StandInSession.waitFor;
import static com.syvavex.base.StandInSession.withText;
import static com.syvavex.base.tournament.TournamentsJobTest.openDetails;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.syvavex.base.R;
import com.syvavex.base.SocketPlayer;
import com.syvavex.base.StandInSession;
import com.syvavex.base.StandInTestRunner;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.model.Tournament;
import com.zalrilin.redmahjonggc.mainhall.CreateTableActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import standin.server.ApiServer;

/** The tournament room is the tournament's own: its players and tables only; a table made there takes the tournament's rules. */
@RunWith(StandInTestRunner.class)
public class TournamentRoomTablesJobTest {

    @After
    public void signOut() {
        StandInSession.signOut();
    }

    @Test
    public void roomShowsOnlyItsOwnAndItsTablesTakeTheRules() throws Exception {
        ApiServer.start();
        ApiServer.register("tom", "whistle1");
        long id = ApiServer.openTournament("tom", "Spring Cup", "Two tables", System.currentTimeMillis() / 1000 + 600, 0);
        new SocketPlayer("max").openTable();
        ApiServer.register("ivy", "dragon2");
        ApiServer.deposit("ivy", 3);
        ApiServer.signUp("ivy", id);
        TournamentDetailsActivity details = openDetails(signIn("ivy", "dragon2"));
        Tournament tournament = (Tournament) details.getIntent().getSerializableExtra("tournament");
        new SocketPlayer("nia", tournament.getRoomPort()).openTable();
        View enter = details.findViewById(R.id.enterRoomButton);
        waitFor(() -> enter.getVisibility() == View.VISIBLE);

        enter.performClick();
        MainHallActivity room = Robolectric.buildActivity(MainHallActivity.class, nextStarted(details, MainHallActivity.class))
                .setup().get();
        View list = room.findViewById(R.id.listView);
        // the hall loads the room's rules for new tables in the background
        waitFor(() -> shows(list, "nia") && shows(list, "ivy") && room.getRuleTime$redmahjonggc() != null);
        assertFalse(shows(list, "max"));

        room.findViewById(R.id.menuButton).performClick();
        withText(room.getWindow().getDecorView(), "Create table").performClick();
        Intent request = nextStarted(room, CreateTableActivity.class);
        CreateTableActivity create = Robolectric.buildActivity(CreateTableActivity.class, request).setup().get();
        withText(create.getWindow().getDecorView(), "Create").performClick();
        shadowOf(room).receiveResult(request, Activity.RESULT_OK, shadowOf(create).getResultIntent());
        // the tournament's 60 s a move, which the table's row shows
        waitFor(() -> shows(list, "60s"));
    }
}
