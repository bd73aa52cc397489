/*
 * Opens a hong-kong-mahjong table for bob directly on the server, passing options serialized the
 * way the client writes them. alice then signs in through the main hall, taps play, and the game
 * screen is built from the intent the hall started. Engine events are posted the way the loaded
 * engine posts them: a first HUD event, then seats 0 and 1 placed at top and bottom. The test
 * waits until the north and south name labels show bob and alice.
 */
package com.zalrilin.redmahjonggc.game;

import static com.syvavex.base.StandInSession.nextStarted;
import static com.syvavex.base.StandInSession.shows;
import static com.syvavex.base.StandInSession.waitFor;

import android.view.View;
import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.StandInSession;
import com.syvavex.base.StandInTestRunner;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.model.TableOptions;
import com.zalrilin.redmahjonggc.model.MahjongTableOptions;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import standin.server.GameServer;

/** Table entry: from the main hall's table list to the game screen, which shows the players at the table. */
@RunWith(StandInTestRunner.class)
public class TableJobTest {

    @After
    public void signOut() {
        StandInSession.signOut();
    }

    @Test
    public void userJoinsATableAndTheGameScreenShowsItsPlayers() throws Exception {
        MahjongTableOptions options = new MahjongTableOptions(new TableOptions.Builder().create());
        options.gameTableOptions.setGameType("hong_kong_mahjong");
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        // writeToStream puts the options into a byte buffer, which becomes the options block
        // GameServer.openTable takes for bob's table.
        options.writeToStream(new DataOutputStream(block));
        GameServer.openTable("bob", block.toByteArray());

        MainHallActivity hall = StandInSession.signIn("alice", "tiles88");
        View tables = hall.findViewById(R.id.listView);
        waitFor(() -> shows(tables, "bob"));
        tables.findViewById(R.id.play_button).performClick();

        // the server seats alice at seat 1, and the client opens the game screen
        GameActivity game = Robolectric.buildActivity(GameActivity.class, nextStarted(hall, GameActivity.class))
                .setup().get();
        // the engine, once loaded, shows the panels of the seated players
        EventManager events = EventManager.getInstance();
        // The three posts are not awaited one by one; the waitFor at the end covers them all.
        events.postEvent(EventManager.GameEvent.CHANGE_HUD.value, "{\"action\":6}");
        events.postEvent(EventManager.GameEvent.CHANGE_HUD.value, "{\"action\":2,\"seat\":0,\"position\":\"UP\",\"score\":0}");
        events.postEvent(EventManager.GameEvent.CHANGE_HUD.value, "{\"action\":2,\"seat\":1,\"position\":\"DOWN\",\"score\":0}");

        TextView up = game.findViewById(R.id.text_view_north_player_name);
        TextView down = game.findViewById(R.id.text_view_south_player_name);
        // Seat 0 is bob, placed UP and so shown in the north label; seat 1 is alice, placed DOWN
        // and so shown in the south label.
        waitFor(() -> up.getText().toString().equals("bob") && down.getText().toString().equals("alice"));
    }
}
