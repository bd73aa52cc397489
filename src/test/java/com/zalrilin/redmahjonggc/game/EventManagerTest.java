/*
 * Registers a listener on the EventManager singleton that records each callback as a short string.
 * It then posts events and advances the main looper by set amounts to see when they arrive. The
 * first test posts three events 60 ms apart, expects nothing until 100 ms pass after the last one,
 * and then expects all three in posting order. The second test expects an id with no matching
 * constant to produce no callback. The listener is added before each test and removed after it,
 * because the singleton outlives each test instance.
 */
package com.zalrilin.redmahjonggc.game;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalrilin.redmahjonggc.dto.ChangeHudDto;
import com.zalrilin.redmahjonggc.dto.GameDoraChangedDto;
import com.zalrilin.redmahjonggc.dto.GameEndDto;
import com.zalrilin.redmahjonggc.dto.GameMarkersDto;
import com.zalrilin.redmahjonggc.dto.GameRiichiDeclaredDto;
import com.zalrilin.redmahjonggc.dto.GameStatsDto;
import com.zalrilin.redmahjonggc.dto.GameTurnChangedDto;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The engine's events are gathered while they come less than 100 ms apart, then delivered in order. */
@RunWith(RobolectricTestRunner.class)
public class EventManagerTest {
    /**
     * Callbacks append here in the order the manager delivers them.
     */
    private final List<String> received = new ArrayList<>();
    private final EventManager.EventManagerListener listener = new EventManager.EventManagerListener() {
        @Override public void onPlayEventReceived(String json) { received.add("play " + json); }
        @Override public void onMoveEventReceived(String json) { received.add("move " + json); }
        // Records a parsed DTO field rather than the JSON string, so {"action":6} is recorded as
        // hud 6.
        @Override public void onChangeHUDEventReceived(ChangeHudDto dto, String json) { received.add("hud " + dto.getAction()); }
        @Override public void onGameEndedEventReceived(GameEndDto dto) { received.add("ended"); }
        @Override public void onGameStatsChangedEventReceived(GameStatsDto dto) { received.add("stats"); }
        @Override public void onGameTurnChangedEventReceived(GameTurnChangedDto dto) { received.add("turn"); }
        @Override public void onGameDoraTilesChangedEventReceived(GameDoraChangedDto dto) { received.add("dora"); }
        @Override public void onGameRiichiDeclaredEventReceived(GameRiichiDeclaredDto dto) { received.add("riichi"); }
        @Override public void onGameMarkersEventReceived(GameMarkersDto dto) { received.add("markers"); }
        @Override public void onShowStatsEventReceived() { received.add("show stats"); }
        @Override public void onResetAutopassEventReceived() { received.add("reset autopass"); }
    };

    @Before
    public void register() {
        // Paired with the removal in @After, so a listener from an earlier test instance does not
        // record into this one.
        EventManager.getInstance().addListener(listener);
    }

    @After
    public void unregister() {
        EventManager.getInstance().removeListener(listener);
    }

    @Test
    public void eventsWithinOneHundredMillisecondsAreDeliveredTogetherInOrder() {
        EventManager events = EventManager.getInstance();
        events.postEvent(EventManager.GameEvent.MOVE.value, "m1");
        // 60 ms is less than 100, so m1 is still held.
        idle(60);
        events.postEvent(EventManager.GameEvent.PLAY.value, "p1");
        idle(60);
        // 120 ms after m1 nothing has arrived, because p1 came within 100 ms of m1 and the
        // gathering continues.
        assertEquals(0, received.size());
        events.postEvent(EventManager.GameEvent.CHANGE_HUD.value, "{\"action\":6}");
        // 100 ms with no further event releases all three together.
        idle(100);
        assertEquals(List.of("move m1", "play p1", "hud 6"), received);
    }

    @Test
    public void eventIdsWithoutAConstantReachNoListener() {
        // Id 9 is expected to reach no listener, while SHOW_STATS in the same batch is still
        // delivered.
        EventManager.getInstance().postEvent(9, "{}");
        EventManager.getInstance().postEvent(EventManager.GameEvent.SHOW_STATS.value, "{}");
        idle(100);
        assertEquals(List.of("show stats"), received);
    }

    private static void idle(long millis) {
        // idleFor advances the looper's clock by the given time and runs the messages that fall
        // due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
