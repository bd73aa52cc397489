package com.zalrilin.redmahjonggc.game;

import static com.syvavex.base.StandInSession.shows;
import static com.syvavex.base.StandInSession.waitFor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.syvavex.base.SocketPlayer;
import com.syvavex.base.StandInSession;
import com.syvavex.base.StandInTestRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * A game with a second player: both press start, moves and CONTINUE reach the other seat, an abort both agree to ends
 * it; in the next game the other resigns and the user wins.
 */
@RunWith(StandInTestRunner.class)
public class GameJobTest {

    @After
    public void signOut() {
        StandInSession.signOut();
    }

    @Test
    public void gameStartsMovesArePassedOnAndAResignWinsIt() throws Exception {
        // Bob is a second client on his own socket, and tid is the id of the table he opens.
        SocketPlayer bob = new SocketPlayer("bob");
        int tid = bob.openTable();
        GameActivity game = startGame(bob, tid, "alice", "tiles88");
        EventManager events = EventManager.getInstance();

        events.postEvent(EventManager.GameEvent.MOVE.value, "{\"actionName\":\"DISCARD\",\"tile\":17}");
        // The engine's move reaches bob's socket with its JSON unchanged.
        waitFor(() -> bob.got(8, "{\"actionName\":\"DISCARD\",\"tile\":17}"));
        game.onContinueGameButtonClicked();
        waitFor(() -> bob.got(8, "{\"actionName\":\"CONTINUE\"}"));

        // alice offers to abort, bob agrees: the game ends without a winner; they start another
        game.onMenuItemClick(GameActivity.MENU_ABORT);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Bob's answer uses a value from the abort offer he received, so it has to wait for that
        // offer to arrive.
        waitFor(() -> bob.last(7) != null && bob.last(7).getShort(5) == 8);
        bob.send(4, (byte) 16, (short) bob.last(7).getShort(1), (short) tid);
        // The abort ends the game without a winner, and the state shows it as no longer in
        // progress.
        waitFor(() -> !game.getState().isGameInProgress());
        // A new game again needs both starts: bob's from his socket and the user's through the
        // engine's PLAY event.
        bob.send(4, (byte) 9, (short) bob.pid, (short) tid);
        events.postEvent(EventManager.GameEvent.PLAY.value, "{}");
        waitFor(() -> game.getState().isGameInProgress());

        // Nothing more is sent from the user's side; the results dialog must say You won!.
        bob.send(4, (byte) 1, (short) bob.pid, (short) tid);
        waitFor(() -> {
            Dialog results = ShadowDialog.getLatestDialog();
            return results != null && shows(results.getWindow().getDecorView(), "You won!");
        });
    }

    /**
     * Signs in, sits at the other player's two-seat table (SocketPlayer.openTable, table tid) and starts a game there:
     * both press start; returns the game screen once the game runs.
     */
    static GameActivity startGame(SocketPlayer other, int tid, String name, String password) throws Exception {
        // The user signs in and sits at the other player's table, then the game is started as in
        // start.
        return start(other, tid, StandInSession.playAt(other.name, name, password));
    }

    /** Both press start at the other player's table, where the user's game screen is open; returns it once the game runs. */
    static GameActivity start(SocketPlayer other, int tid, GameActivity game) throws Exception {
        EventManager events = EventManager.getInstance();
        // The game counts as running only after both starts, so the wait comes after the other
        // player's message and the PLAY event.
        events.postEvent(EventManager.GameEvent.CHANGE_HUD.value, "{\"action\":6}");
        other.send(4, (byte) 9, (short) other.pid, (short) tid);
        events.postEvent(EventManager.GameEvent.PLAY.value, "{}");
        waitFor(() -> game.getState().isGameInProgress());
        return game;
    }
}
