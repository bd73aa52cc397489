/*
 * Drives the game screen through engine events posted on the shared EventManager, then checks what
 * the screen shows and what it logs as sent. The engine helper posts an event, waits until the
 * manager's queue is empty and idles the main looper, so the screen's handlers have run before the
 * next assertion. The dialog helper flushes pending fragment transactions and the looper the same
 * way before it looks up the round-info tag. The sent helper searches the log lines Robolectric
 * captured. Steps run in a fixed order, and sign-out after the test resets the shared session.
 */
package com.zalrilin.redmahjonggc.game;

import static com.syvavex.base.StandInSession.shows;
import static com.syvavex.base.StandInSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.syvavex.base.R;
import com.syvavex.base.StandInSession;
import com.syvavex.base.StandInTestRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;

/**
 * The game screen and the engine (a stand-in that draws nothing): round info from the engine's stats, auto-pass and
 * the 2D/3D switch sent to the engine, the results at the game's end, whose Continue sends CONTINUE to the server.
 */
@RunWith(StandInTestRunner.class)
public class GameEventsJobTest {

    @After
    public void signOut() {
        StandInSession.signOut();
    }

    @Test
    public void roundInfoAutoPassProjectionAndResults() throws Exception {
        GameActivity game = StandInSession.sitDown("tess", "ugo", "stone5");
        // round stats that come before the seats are placed name a first dealer the screen can't underline yet
        engine(EventManager.GameEvent.GAME_STATS_CHANGED, "{\"wind\":\"EAST\",\"dealer\":0,\"firstDealer\":0,"
                + "\"roundNumber\":1,\"dealsCount\":1,\"counter\":0,\"riichi\":0}");
        engine(EventManager.GameEvent.CHANGE_HUD, "{\"action\":2,\"seat\":0,\"position\":\"UP\",\"score\":0}");
        engine(EventManager.GameEvent.CHANGE_HUD, "{\"action\":2,\"seat\":1,\"position\":\"DOWN\",\"score\":0}");

        // The same stats are sent again after seats 0 and 1 are placed, so this time the screen
        // applies them to placed seats; the wind button then reads "E" for the EAST wind.
        engine(EventManager.GameEvent.GAME_STATS_CHANGED, "{\"wind\":\"EAST\",\"dealer\":0,\"firstDealer\":0,"
                + "\"roundNumber\":1,\"dealsCount\":1,\"counter\":0,\"riichi\":0}");
        Button roundInfo = game.findViewById(R.id.button_round_info);
        assertEquals("E", roundInfo.getText().toString());
        roundInfo.performClick();
        // The round-info dialog must name tess somewhere in its window's view tree.
        assertTrue(shows(dialog(game).getDialog().getWindow().getDecorView(), "tess"));
        dialog(game).dismiss();

        engine(EventManager.GameEvent.GAME_MARKERS, "{\"markers\":[{\"marker\":\"topPlayer\",\"x\":200,\"y\":10}]}");
        Button autoPass = game.findViewById(R.id.button_auto_pass);
        // Before any choice, the button shows the generic pass-options label.
        assertEquals(game.getString(R.string.pass_options_button), autoPass.getText().toString());
        autoPass.performClick();
        // the first option, Skip all
        dialog(game).getDialog().findViewById(R.id.text_auto_pass).performClick();
        dialog(game).dismiss();
        // Dismissing and idling lets the screen send AUTOPASS and relabel the button with the
        // chosen option.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sent("Sending event AUTOPASS"));
        // The button is looked up again rather than reusing autoPass, so the assertion reads the
        // view now in the layout.
        assertEquals(game.getString(R.string.autopass_button_skip_all), ((Button) game.findViewById(R.id.button_auto_pass)).getText().toString());

        Button projection = game.findViewById(R.id.button_game_projection);
        // The label before the click is kept because the starting projection is not fixed here;
        // after one click it must be the other of 2D and 3D.
        String other = projection.getText().toString();
        projection.performClick();
        // One click both sends the new graphic settings and asks the engine to recompute the
        // marker positions.
        assertTrue(sent("Sending event GRAPHIC_SETTINGS") && sent("Sending event RECALC_MARKERS"));
        assertEquals(other.equals("2D") ? "3D" : "2D", projection.getText().toString());

        // Game end with display true, seat 1 winning by self draw, 8 points to seat 1 and -8 to
        // seat 0.
        engine(EventManager.GameEvent.GAME_ENDED, "{\"display\":true,\"winner\":1,\"winType\":\"SELF_DRAW\",\"remainingTime\":30,"
                + "\"players\":[{\"seat\":0,\"points\":-8,\"total\":[],\"combinations\":[]},"
                + "{\"seat\":1,\"points\":8,\"total\":[],\"combinations\":[]}]}");
        View results = game.getFragmentManager().findFragmentByTag(GameActivity.FRAGMENT_TAG_GAME_RESULTS).getView();
        assertTrue(shows(results, "tess") && shows(results, "ugo") && shows(results, game.getString(R.string.win_on_self_draw)));
        results.findViewById(R.id.button_continue).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Continue is sent to the server as a CONTINUE move, and the results fragment is removed,
        // so the tag lookup returns null.
        assertTrue(sent("Sending move to server: {\"actionName\":\"CONTINUE\"}"));
        assertNull(game.getFragmentManager().findFragmentByTag(GameActivity.FRAGMENT_TAG_GAME_RESULTS));
    }

    /** What the engine sends the game screen, through the event manager. */
    private static void engine(EventManager.GameEvent event, String json) throws Exception {
        EventManager.getInstance().postEvent(event.value, json);
        // Waiting for the queue to drain shows the event was taken off it; the looper idle then
        // runs whatever the handler posted to the main thread.
        waitFor(() -> EventManager.getInstance().eventQueue.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static DialogFragment dialog(GameActivity game) {
        // Pending transactions are run first, so a dialog shown by a click just before is found by
        // its tag.
        game.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) game.getFragmentManager().findFragmentByTag(GameActivity.DIALOG_FRAGMENT_GAME_ROUND_INFO);
    }

    /** Whether the game screen has logged that it sent this to the engine or the server. */
    private static boolean sent(String what) {
        // Matches by substring against every captured log message, so a longer line with extra
        // text still counts.
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(what));
    }
}
