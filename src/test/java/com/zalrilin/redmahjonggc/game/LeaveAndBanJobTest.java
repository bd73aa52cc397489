/*
 * Runs the client against the server, with bob as the socket-connected owner of one table and
 * alice signing in through the UI. The play helper waits until the hall's list shows bob's table,
 * taps its play button and builds the game screen from the intent the hall started. The test uses
 * it twice, because closing the table returns to a newly built hall. After bob sends a message
 * naming the table and alice's pid, the client starts the hall by itself. Trying to join again
 * then brings up an alert that refuses entry.
 */
package com.zalrilin.redmahjonggc.game;

import static com.syvavex.base.StandInSession.nextStarted;
import static com.syvavex.base.StandInSession.shows;
import static com.syvavex.base.StandInSession.waitFor;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;
import com.syvavex.base.SocketPlayer;
import com.syvavex.base.StandInSession;
import com.syvavex.base.StandInTestRunner;
import com.syvavex.base.mainhall.MainHallActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Leaving a table frees the seat (playing again seats the user once more as a player); the owner's ban sends the user back to the hall for good. */
@RunWith(StandInTestRunner.class)
public class LeaveAndBanJobTest {

    @After
    public void signOut() {
        StandInSession.signOut();
    }

    @Test
    public void userLeavesAndSitsAgainThenIsBarred() throws Exception {
        SocketPlayer bob = new SocketPlayer("bob");
        int tid = bob.openTable();
        MainHallActivity hall = StandInSession.signIn("alice", "tiles88");
        // alice's pid is read from the client's data provider because bob's message to bar her
        // needs it.
        int alice = BaseApplication.getInstance().getConnectManager().getTcpClient().getDataProvider().getCurrentPlayer().getPid();
        GameActivity game = play(hall);

        game.onMenuItemClick(GameActivity.MENU_CLOSE);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        hall = Robolectric.buildActivity(MainHallActivity.class, nextStarted(game, MainHallActivity.class)).setup().get();
        game = play(hall);
        // Joining again seats alice as a player, not as a watcher.
        assertTrue(game.getState().imPlaying());

        // bob's message carries the table id and alice's pid; the client reacts by starting the
        // hall, which nextStarted returns from the game screen.
        bob.send(15, (byte) 7, (short) tid, (short) alice);
        hall = Robolectric.buildActivity(MainHallActivity.class, nextStarted(game, MainHallActivity.class)).setup().get();
        View tables = hall.findViewById(R.id.listView);
        waitFor(() -> shows(tables, "bob"));
        tables.findViewById(R.id.play_button).performClick();
        // The refusal arrives as an alert, so the test waits until the latest alert exists and
        // shows the text.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shows(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "You are not allowed to join this table."));
    }

    private static GameActivity play(MainHallActivity hall) throws InterruptedException {
        View tables = hall.findViewById(R.id.listView);
        // The table list fills after sign-in, so the test waits for bob's row before looking for
        // its play button.
        waitFor(() -> shows(tables, "bob"));
        tables.findViewById(R.id.play_button).performClick();
        return Robolectric.buildActivity(GameActivity.class, nextStarted(hall, GameActivity.class)).setup().get();
    }
}
