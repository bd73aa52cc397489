package com.zalrilin.redmahjonggc.game;

import static com.syvavex.base.StandInSession.shows;
import static com.syvavex.base.StandInSession.waitFor;
import static com.syvavex.base.StandInSession.withText;

import android.app.Dialog;
import android.view.View;

import com.syvavex.base.R;
import com.syvavex.base.SocketPlayer;
import com.syvavex.base.StandInSession;
import com.syvavex.base.StandInTestRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import standin.server.GameServer;

/**
 * The opponent's connection drops mid-game: the user waits, the opponent logs in again and is back; after a second drop
 * and the reconnection time the server set, the user claims the win.
 */
@RunWith(StandInTestRunner.class)
public class ReconnectJobTest {

    @After
    public void signOut() {
        StandInSession.signOut();
    }

    @Test
    public void userWaitsForADroppedOpponentThenClaimsTheWin() throws Exception {
        // The reconnection time is set before the game starts so it applies to this game; a short
        // time keeps the wait for Claim win short.
        GameServer.setReconnectionTime(3);
        SocketPlayer bob = new SocketPlayer("bob");
        int tid = bob.openTable();
        GameActivity game = GameJobTest.startGame(bob, tid, "alice", "tiles88");
        EventManager.getInstance().postEvent(EventManager.GameEvent.MOVE.value, "{\"actionName\":\"DISCARD\",\"tile\":3}");
        // The move must reach bob before he drops, so there is game history to send back to him.
        waitFor(() -> bob.got(8, "DISCARD"));

        View overlay = game.findViewById(R.id.reconnectionDialog);
        bob.drop();
        waitFor(() -> overlay.isShown() && shows(overlay, "Waiting for reconnection"));
        // bob logs in again: his seat under the new pid, the game so far, and alice stops waiting
        SocketPlayer back = new SocketPlayer("bob");
        // The new connection gets the earlier DISCARD back, and the user's waiting overlay hides.
        waitFor(() -> back.got(24, "DISCARD") && !overlay.isShown());

        back.drop();
        waitFor(() -> overlay.isShown());
        // Claim win is part of the overlay from the start but is shown only once the reconnection
        // time has run out.
        View claim = withText(overlay, "Claim win");
        waitFor(() -> claim.isShown());
        claim.performClick();
        waitFor(() -> {
            Dialog results = ShadowDialog.getLatestDialog();
            return results != null && shows(results.getWindow().getDecorView(), "You won!");
        });
    }
}
