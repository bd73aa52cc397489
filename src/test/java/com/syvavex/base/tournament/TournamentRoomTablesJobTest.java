package com.syvavex.base.tournament;

import static com.syvavex.base.StandInSession.nextStarted;
import static com.syvavex.base.StandInSession.shows;
import static com.syvavex.base.StandInSession.signIn;
import static com.syvavex.base.StandInSession.waitFor;
import static com.syvavex.base.StandInSession.withText;
import static com.syvavex.base.tournament.TournamentsJobTest.openDetails;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;
import com.syvavex.base.SocketPlayer;
import com.syvavex.base.StandInSession;
import com.syvavex.base.StandInTestRunner;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.misc.DataProvider;
import com.syvavex.base.model.Tournament;
import com.zalrilin.redmahjonggc.mainhall.CreateTableActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.server.ApiServer;

/**
 * The tournament room is the tournament's own: its players and tables only; a table made there takes the tournament's
 * rules, and another tournament's room its own.
 */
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
        // Spring Cup starts in 600 s at 30 s a move; Summer Cup starts in 1200 s at 120 s a move.
        // openDetails opens the first on the list, which is Spring Cup until it starts.
        long id = ApiServer.openTournament("tom", "Spring Cup", "Two tables", System.currentTimeMillis() / 1000 + 600, 0, 30);
        long later = ApiServer.openTournament("tom", "Summer Cup", "Two tables", System.currentTimeMillis() / 1000 + 1200, 0, 120);
        // max's table is opened on the main hall's server. The room must not list it.
        new SocketPlayer("max").openTable();
        ApiServer.register("ivy", "dragon2");
        ApiServer.deposit("ivy", 3);
        ApiServer.signUp("ivy", id);
        ApiServer.signUp("ivy", later);
        TournamentDetailsActivity details = openDetails(signIn("ivy", "dragon2"));
        // The details show the move time given above and the tournament's rules.
        assertTrue(shows(details.findViewById(android.R.id.content), "30 s a move, Hong Kong mahjong"));
        Tournament tournament = (Tournament) details.getIntent().getSerializableExtra("tournament");
        // nia's table is opened on the tournament room's own port, so the room should list it.
        new SocketPlayer("nia", tournament.getRoomPort()).openTable();
        MainHallActivity room = enterRoom(details);
        View list = room.findViewById(R.id.listView);
        waitFor(() -> shows(list, "nia"));
        // The absence of max is checked only after nia shows, so the list has already loaded.
        assertFalse(shows(list, "max"));

        createTable(room);
        // the tournament's 30 s a move, which the table's row shows
        waitFor(() -> shows(list, "30s"));

        // the user leaves the room; once the first has started, the other is the first on the list
        room.onBackPressed();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DataProvider hall = BaseApplication.getInstance().getConnectManager().getTcpClient().getDataProvider();
        waitFor(() -> hall.getTournament() == null && hall.getCurrentPlayer() != null);
        // The first tournament is started, so the next openDetails opens Summer Cup.
        ApiServer.startTournament(id);
        // The room activity still has the hall menu, so it serves as the hall here.
        MainHallActivity other = enterRoom(openDetails(room));
        createTable(other);
        // "120s" shows that the new table took Summer Cup's rules, not the 30 s of the first room.
        waitFor(() -> shows(other.findViewById(R.id.listView), "120s"));
    }

    /** Enters the tournament's room from its details; returns the room, once it shows the user and has loaded its rules. */
    private static MainHallActivity enterRoom(TournamentDetailsActivity details) throws Exception {
        View enter = details.findViewById(R.id.enterRoomButton);
        waitFor(() -> enter.getVisibility() == View.VISIBLE);
        enter.performClick();
        // Built from the intent the details screen started, as Robolectric does not launch it.
        MainHallActivity room = Robolectric.buildActivity(MainHallActivity.class, nextStarted(details, MainHallActivity.class))
                .setup().get();
        // the hall loads the room's rules for new tables in the background
        waitFor(() -> shows(room.findViewById(R.id.listView), "ivy") && room.getRuleTime$redmahjonggc() != null);
        return room;
    }

    /** Creates a table with the create-table screen's options, from the room's menu. */
    private static void createTable(MainHallActivity room) throws Exception {
        room.findViewById(R.id.menuButton).performClick();
        withText(room.getWindow().getDecorView(), "Create table").performClick();
        // The request is kept to hand the create screen's result back against it.
        Intent request = nextStarted(room, CreateTableActivity.class);
        CreateTableActivity create = Robolectric.buildActivity(CreateTableActivity.class, request).setup().get();
        withText(create.getWindow().getDecorView(), "Create").performClick();
        // Robolectric delivers no activity results by itself. Passing create's result to the room
        // is what makes it create the table.
        shadowOf(room).receiveResult(request, Activity.RESULT_OK, shadowOf(create).getResultIntent());
    }
}
