/*
 * Checks Player against its status flags and against a table. prices() collects the price of each
 * fee option that getAvailablePriceOptions returns for a player with a given status. The first
 * test compares these with the LIMIT10, LIMIT25 and LIMIT50 flags and with no flag at all. The
 * second test puts one player on a mahjong table built by AbstractModelFactory and follows
 * getStatus through idle, watching, waiting, playing and away.
 */
package com.syvavex.base.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.syvavex.base.R;
import com.zalrilin.redmahjonggc.model.MahjongTableOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Status bits of a player: ticket limits, and what the player lists show. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * Every test player is built the same way except for pid, name "p" plus pid, and status.
     */
    private static Player player(int pid, int status) {
        return new Player(pid, "p" + pid, 1500, status, false, false, 0);
    }

    private static List<Integer> prices(int status, boolean free) {
        List<Integer> prices = new ArrayList<>();
        for (Player.PriceOption o : player(1, status).getAvailablePriceOptions(free)) {
            prices.add(o.price);
        }
        return prices;
    }

    @Test
    public void feeChoicesStopAtTheTicketLimit() {
        // The last fee is twice the limit in each case checked: 10 gives 20, 25 gives 50, and 50
        // gives 100.
        assertEquals(Arrays.asList(1, 2, 4, 6, 10, 20), prices(Player.Flag.LIMIT10.value, false));
        List<Integer> limit50 = prices(Player.Flag.LIMIT50.value, false);
        assertEquals(100, (int) limit50.get(limit50.size() - 1));
        List<Integer> limit25 = prices(Player.Flag.LIMIT25.value, false);
        assertEquals(50, (int) limit25.get(limit25.size() - 1));
        // With no flag and free set to true there are 32 choices. The first is 0, and the last
        // eight run from 200 to 400.
        List<Integer> none = prices(0, true);
        assertEquals(32, none.size());
        assertEquals(0, (int) none.get(0));
        assertEquals(Arrays.asList(200, 220, 240, 260, 280, 300, 350, 400), none.subList(24, 32));
    }

    @Test
    public void statusTellsWatchingWaitingAndPlayingApart() {
        Context context = RuntimeEnvironment.getApplication();
        MahjongTableOptions opt = new MahjongTableOptions(new TableOptions.Builder().create());
        opt.gameTableOptions.setGameType("riichi_mahjong");
        BaseTable table = AbstractModelFactory.getInstance().createTable(0, 0, opt);
        Player me = player(1, 0);
        assertEquals(context.getString(R.string.player_status_idle), me.getStatus());

        me.setTable(table);
        // Seat 4 lies past the playing seats 0 to 3, and sitting there counts as watching, not
        // playing.
        table.setPlayer(4, me);
        assertEquals(context.getString(R.string.player_status_watching), me.getStatus());
        assertFalse(me.isPlaying(table));

        table.setPlayer(4, null);
        // At seat 0 the player counts as playing the table, but alone there the status is waiting.
        table.setPlayer(0, me);
        assertTrue(me.isPlaying(table));
        assertEquals(context.getString(R.string.player_status_waiting), me.getStatus());
        // Seats 1 to 3 are filled with pids 2 to 4. With all four seats taken, the status becomes
        // playing.
        for (int seat = 1; seat < 4; seat++) {
            table.setPlayer(seat, player(seat + 1, 0));
        }
        assertEquals(context.getString(R.string.player_status_playing), me.getStatus());

        // Away takes precedence over playing in the status shown.
        me.setAway(true);
        assertEquals(context.getString(R.string.player_status_away), me.getStatus());
    }
}
