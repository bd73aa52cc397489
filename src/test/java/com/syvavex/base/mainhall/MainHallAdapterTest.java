/*
 * Builds the game's hall adapter by reflection and feeds it tables and players. It checks that
 * ONLY_FREE mode drops the tables that cost anything and that tables are sorted by tid, highest
 * first. It also checks the row layout: tables first, then one null separator row of view type -1,
 * then players sorted by name. Mode is global, so it is refreshed after each test.
 */
package com.syvavex.base.mainhall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.Mode;
import com.syvavex.base.model.AbstractModelFactory;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TableOptions;
import com.zalrilin.redmahjonggc.model.MahjongTableOptions;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/** The hall's list: filtered, sorted tables, one separator, then the players. */
@RunWith(RobolectricTestRunner.class)
public class MainHallAdapterTest {
    /**
     * Subtracting a from b sorts tables by tid from highest to lowest.
     */
    private static final Comparator<BaseTable> BY_TID_DOWN = (a, b) -> b.getTid() - a.getTid();
    private static final Comparator<Player> BY_NAME = (a, b) -> a.getName().compareTo(b.getName());

    @After
    public void resetMode() {
        Mode.refreshMode();
    }

    /**
     * A cost of 0 marks a free table, the only kind ONLY_FREE keeps.
     */
    private static BaseTable table(int tid, int cost) {
        MahjongTableOptions opt = new MahjongTableOptions(new TableOptions.Builder().create());
        opt.gameTableOptions.setGameType("riichi_mahjong");
        opt.cost = cost;
        return AbstractModelFactory.getInstance().createTable(0, tid, opt);
    }

    /** Made the way the hall makes it: the game's adapter class through its (List, List, Comparator, Comparator) constructor. */
    private static MainHallAdapter adapter() throws Exception {
        // Looks up the adapter class the application reports for this game and calls its
        // constructor with empty lists and the two comparators.
        return BaseApplication.getInstance().getMainHallAdapterClass()
                .getConstructor(List.class, List.class, Comparator.class, Comparator.class)
                .newInstance(new ArrayList<>(), new ArrayList<>(), BY_TID_DOWN, BY_NAME);
    }

    private static List<Integer> tids(MainHallAdapter adapter) {
        List<Integer> tids = new ArrayList<>();
        for (BaseTable t : adapter.getTables()) {
            tids.add(t.getTid());
        }
        return tids;
    }

    @Test
    public void freeModeDropsEveryPaidTableAndSortsTheRest() throws Exception {
        List<BaseTable> tables = Arrays.asList(table(0, 2), table(1, 4), table(2, 0), table(3, 0), table(4, 2));
        MainHallAdapter adapter = adapter();
        Mode.setCurrentMode(Mode.ONLY_FREE);
        adapter.replaceTables(tables);
        // Only tables 2 and 3 cost 0; sorted highest first they give [3, 2].
        assertEquals(Arrays.asList(3, 2), tids(adapter));
        Mode.setCurrentMode(Mode.FULL);
        // replaceTables filters again under the current mode, so the same five tables all come
        // back.
        adapter.replaceTables(tables);
        assertEquals(Arrays.asList(4, 3, 2, 1, 0), tids(adapter));
    }

    @Test
    public void rowsAreTablesThenOneSeparatorThenPlayers() throws Exception {
        MainHallAdapter adapter = adapter();
        Player zoe = new Player(1, "zoe", 0, 0, false, false, 0);
        Player amy = new Player(2, "amy", 0, 0, false, false, 0);
        adapter.replacePlayers(Arrays.asList(zoe, amy));
        // With no tables, row 0 is the separator: it has no item and view type -1.
        assertNull(adapter.getItem(0));
        assertEquals(-1, adapter.getItemViewType(0));
        assertEquals(0, adapter.getSectionIndex(2));

        adapter.replaceTables(Arrays.asList(table(0, 0), table(1, 0)));
        // Two tables, one separator and two players make 5 rows.
        assertEquals(5, adapter.getCount());
        // Table 1 comes before table 0 because the sort is by tid, highest first.
        assertEquals(1, ((BaseTable) adapter.getItem(0)).getTid());
        assertEquals(-1, adapter.getItemViewType(2));
        assertNull(adapter.getItem(2));
        // Players are ordered by name, so amy sits before zoe even though zoe was passed first.
        assertEquals(amy, adapter.getItem(3));
        assertEquals(zoe, adapter.getItem(4));
        assertEquals(1, adapter.getItemViewType(4));
        assertEquals(0, adapter.getSectionIndex(1));
        assertEquals(1, adapter.getSectionIndex(2));
    }
}
