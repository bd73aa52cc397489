/*
 * Builds a riichi table with one player seated at seat 0 as the current player. A dynamic proxy
 * records every call GameState makes on its listener, as the method name plus the first argument.
 * The test checks which calls GameState forwards at once and which it holds until loadEventsState
 * replays them. It also checks that clearing the static IS_NEED_CACHE flag lets a start-button
 * call go straight through. The flag is static, so the @After sets it back to true for the tests
 * that follow.
 */
package com.zalrilin.redmahjonggc.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.misc.DataProvider;
import com.syvavex.base.model.AbstractModelFactory;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.TableOptions;
import com.zalrilin.redmahjonggc.model.MahjongTableOptions;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Start-button and game-progress events wait while the game screen is not ready, and are replayed once in order. */
@RunWith(RobolectricTestRunner.class)
public class GameStateTest {

    @After
    public void resetCache() {
        // Without this reset, a test run after this one would start with caching off, because the
        // flag is shared by all GameState objects.
        GameState.IS_NEED_CACHE = true;
    }

    @Test
    public void heldEventsAreReplayedOnceInArrivalOrderWhileMovesPassAtOnce() {
        MahjongTableOptions opt = new MahjongTableOptions(new TableOptions.Builder().create());
        opt.gameTableOptions.setGameType("riichi_mahjong");
        BaseTable table = AbstractModelFactory.getInstance().createTable(0, 1, opt);
        DataProvider data = BaseApplication.getInstance().getConnectManager().getTcpClient().getDataProvider();
        Player me = new Player(7, "me", 0, 0, false, false, 0);
        // setIAm with pid 7 matches the Player created above, so that player is the current user
        // seated at seat 0.
        data.setIAm(7, 0);
        data.joinPlayer(me);
        me.setTable(table);
        table.setPlayer(0, me);
        GameState state = (GameState) table.getGameState();
        List<String> got = new ArrayList<>();
        // Calls with no arguments, such as onGameStarted, are recorded as the bare name. The
        // handler returns got.add's result for every method.
        state.addOnGameStateChangedListener((OnGameMahjongStateChangedListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {OnGameMahjongStateChangedListener.class},
                (proxy, method, args) -> got.add(method.getName() + (args == null ? "" : " " + args[0]))));

        state.onStartOpenGame();
        state.onStartButtonVisibility(true);
        state.loadGame((byte) 4, (byte) 0, new int[0], "{\"deal\":1}");
        state.onMoveRecieved("{\"move\":1}");
        // Of the four calls, the listener sees only onGameStarted and the move, in that order. The
        // start-button visibility and the loaded game's JSON are held back.
        assertEquals(Arrays.asList("onGameStarted", "onMoveReceived {\"move\":1}"), got);
        assertTrue(state.isGameInProgress());

        got.clear();
        state.loadEventsState();
        // The second call adds nothing: each held event is replayed once, in the order it arrived.
        state.loadEventsState();
        assertEquals(Arrays.asList("onStartButtonVisibility true", "onLoadGameReceived {\"deal\":1}"), got);

        got.clear();
        GameState.IS_NEED_CACHE = false;
        // With caching off, the same visibility call reaches the listener at once instead of being
        // held.
        state.onStartButtonVisibility(false);
        assertEquals(Arrays.asList("onStartButtonVisibility false"), got);
    }
}
