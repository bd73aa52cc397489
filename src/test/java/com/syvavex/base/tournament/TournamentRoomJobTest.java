/*
 * Signs up one player for a tournament that starts in 600 s, signs in, opens its details and taps
 * enter room, which starts MainHallActivity. It then waits until the hall's data provider has a
 * current player and the hall list shows the user, and checks that the menu offers Tournament.
 * Going back and confirming the exit prompt must clear the provider's tournament while keeping the
 * player, after which the menu offers Tournaments again. The same DataProvider object, taken from
 * the application's connection manager, is read before and after the exit.
 */
package com.syvavex.base.tournament;

import static com.syvavex.base.StandInSession.nextStarted;
import static com.syvavex.base.StandInSession.shows;
import static com.syvavex.base.StandInSession.signIn;
import static com.syvavex.base.StandInSession.waitFor;
import static com.syvavex.base.StandInSession.withText;
import static com.syvavex.base.tournament.TournamentsJobTest.openDetails;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;
import com.syvavex.base.StandInSession;
import com.syvavex.base.StandInTestRunner;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.misc.DataProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.server.ApiServer;

/** A participant enters the tournament room from its details and leaves it again from the main hall. */
@RunWith(StandInTestRunner.class)
public class TournamentRoomJobTest {

    @After
    public void signOut() {
        StandInSession.signOut();
    }

    @Test
    public void participantEntersTheRoomAndLeavesIt() throws Exception {
        ApiServer.start();
        ApiServer.register("tom", "whistle1");
        // Entry fee 0 and 60 s a move, so the 3 tickets deposited below are not needed to cover
        // it.
        long id = ApiServer.openTournament("tom", "Winter Cup", "Two tables", System.currentTimeMillis() / 1000 + 600, 0, 60);
        ApiServer.register("ivy", "dragon2");
        ApiServer.deposit("ivy", 3);
        ApiServer.signUp("ivy", id);
        MainHallActivity hall = signIn("ivy", "dragon2");
        TournamentDetailsActivity details = openDetails(hall);
        View enter = details.findViewById(R.id.enterRoomButton);
        // The enter button becomes visible only after the details have loaded, so the tap waits
        // for it.
        waitFor(() -> enter.getVisibility() == View.VISIBLE);

        enter.performClick();
        // The intent is only checked here: no new activity is built from it, and the same hall
        // instance is read afterwards.
        nextStarted(details, MainHallActivity.class);
        DataProvider room = BaseApplication.getInstance().getConnectManager().getTcpClient().getDataProvider();
        // Both conditions are needed: the provider's current player and the user's row in the hall
        // list.
        waitFor(() -> room.getCurrentPlayer() != null && shows(hall.findViewById(R.id.listView), "ivy"));
        // Opens the menu to find its Tournament item; the second tap closes it again, so later
        // taps start from a closed menu.
        hall.findViewById(R.id.menuButton).performClick();
        assertNotNull(withText(hall.getWindow().getDecorView(), hall.getString(R.string.tournament)));
        hall.findViewById(R.id.menuButton).performClick();

        // Back in the room asks before leaving; the message must be the tournament_exit_promt
        // string.
        hall.onBackPressed();
        AlertDialog leave = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(hall.getString(R.string.tournament_exit_promt), String.valueOf(shadowOf(leave).getMessage()));
        leave.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After leaving, the tournament is cleared but the current player remains.
        waitFor(() -> room.getTournament() == null && room.getCurrentPlayer() != null);
        hall.findViewById(R.id.menuButton).performClick();
        // With the tournament cleared, the menu item reads Tournaments again instead of
        // Tournament.
        assertNotNull(withText(hall.getWindow().getDecorView(), hall.getString(R.string.tournaments)));
    }
}
