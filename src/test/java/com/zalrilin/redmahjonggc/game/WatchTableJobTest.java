/*
 * Sets up a running game between bob and carol over raw sockets before alice signs in, so alice
 * finds a table where a game is already in progress. carol joins bob's table and both press start.
 * bob then makes a discard, and carol receiving it shows the server relayed the move. alice taps
 * the table's row in the hall, picks Watch in the alert, and the game screen is built once the
 * client's data provider reports the game in progress. A proxy listener records the JSON passed to
 * onLoadGameReceived, and a HUD event posted the way the engine posts it leads to the earlier
 * moves being handed over as a JSON array.
 */
package com.zalrilin.redmahjonggc.game;

import static com.syvavex.base.StandInSession.nextStarted;
import static com.syvavex.base.StandInSession.shows;
import static com.syvavex.base.StandInSession.waitFor;
import static com.syvavex.base.StandInSession.withText;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.syvavex.base.BaseApplication;

import com.syvavex.base.R;
import com.syvavex.base.SocketPlayer;
import com.syvavex.base.StandInSession;
import com.syvavex.base.StandInTestRunner;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.misc.DataProvider;
import com.syvavex.base.model.BaseTable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watching a table while a game runs there: a tap on its row, Watch, and the game screen opens with the user in a
 * watcher seat; once the engine is loaded it gets the moves made before the user came.
 */
@RunWith(StandInTestRunner.class)
public class WatchTableJobTest {

    @After
    public void signOut() {
        StandInSession.signOut();
    }

    @Test
    public void userWatchesARunningGame() throws Exception {
        SocketPlayer bob = new SocketPlayer("bob");
        int tid = bob.openTable();
        SocketPlayer carol = new SocketPlayer("carol");
        carol.send(2, (short) tid, (byte) 0);
        bob.send(4, (byte) 9, (short) bob.pid, (short) tid);
        carol.send(4, (byte) 9, (short) carol.pid, (short) tid);
        waitFor(() -> carol.last(7) != null && carol.last(7).getShort(5) == 0);
        bob.send(13, (short) tid, 0, "{\"actionName\":\"DISCARD\",\"tile\":21}");
        // Waiting until carol gets the move ensures it was made before alice comes, so it counts
        // among the earlier moves.
        waitFor(() -> carol.got(8, "\"tile\":21"));

        MainHallActivity hall = StandInSession.signIn("alice", "tiles88");
        ListView tables = hall.findViewById(R.id.listView);
        waitFor(() -> shows(tables, "bob"));
        // The list holds rows other than tables, so only BaseTable items are clicked, with the
        // position also passed as the id.
        for (int i = 0; i < tables.getCount(); i++) {
            if (tables.getItemAtPosition(i) instanceof BaseTable) tables.performItemClick(tables, i, i);
        }
        // Watch is found by its text in the latest alert, the one the row click opened.
        withText(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "Watch").performClick();

        Intent screen = nextStarted(hall, GameActivity.class);
        DataProvider provider = BaseApplication.getInstance().getConnectManager().getTcpClient().getDataProvider();
        // The screen is built only once the client's own state shows the game in progress, so it
        // starts from a running game.
        waitFor(() -> provider.getMyTable().getGameState().isGameInProgress());
        GameActivity game = Robolectric.buildActivity(GameActivity.class, screen).setup().get();
        assertTrue(game.getState().imWatching());
        // the game state passes the earlier moves on to its listeners, as it does to the game screen's engine
        List<String> loaded = new CopyOnWriteArrayList<>();
        game.getState().addOnGameStateChangedListener((OnGameMahjongStateChangedListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {OnGameMahjongStateChangedListener.class},
                (proxy, method, args) -> {
                    String name = method.getName();
                    if (name.equals("onLoadGameReceived")) loaded.add((String) args[0]);
                    // The handler answers hashCode and equals itself, so the state can store and
                    // compare the proxy. Every other method gets null, which only suits methods
                    // returning void or an object.
                    return name.equals("hashCode") ? 0 : name.equals("equals") ? proxy == args[0] : null;
                }));
        // This is the same first HUD event the other tests post. Only after it do the held moves
        // reach the listener.
        EventManager.getInstance().postEvent(EventManager.GameEvent.CHANGE_HUD.value, "{\"action\":6}");
        // The earlier moves arrive as one JSON array, here holding bob's single discard.
        waitFor(() -> loaded.contains("[{\"actionName\":\"DISCARD\",\"tile\":21}]"));
    }
}
