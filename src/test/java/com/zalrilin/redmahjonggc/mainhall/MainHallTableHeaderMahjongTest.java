/*
 * Checks the comparator the hall's table header hands out, and how clicks on its column headers
 * change it. Tables built by table() differ only in tid, cost and whether seat 0 holds a bot
 * flagged as phantom. sorted() sorts a copy with the header's current comparator and reports the
 * tids in order, and a counter listener checks that each click tells listeners once.
 */
package com.zalrilin.redmahjonggc.mainhall;

import static org.junit.Assert.assertEquals;

import android.view.LayoutInflater;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.mainhall.MainHallTableHeader;
import com.syvavex.base.model.AbstractModelFactory;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TableOptions;
import com.zalrilin.redmahjonggc.R;
import com.zalrilin.redmahjonggc.model.MahjongTableOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Column clicks in the hall's table header: each flips the direction, and phantom tables stay last. */
@RunWith(RobolectricTestRunner.class)
public class MainHallTableHeaderMahjongTest {

    private static BaseTable table(int tid, int cost, boolean phantom) {
        MahjongTableOptions opt = new MahjongTableOptions(new TableOptions.Builder().create());
        opt.gameTableOptions.setGameType("riichi_mahjong");
        opt.cost = cost;
        BaseTable t = AbstractModelFactory.getInstance().createTable(0, tid, opt);
        if (phantom) {
            // The player's flags combine BOT and PHANTOM by bitwise OR.
            t.setPlayer(0, new Player(9, "ghost", 0, Player.Flag.BOT.value | Player.Flag.PHANTOM.value, false, false, 0));
        }
        return t;
    }

    private static List<Integer> sorted(List<BaseTable> tables, MainHallTableHeader header) {
        // Sorting a copy leaves the fixed-size input list in its order for the next call.
        List<BaseTable> copy = new ArrayList<>(tables);
        copy.sort(header.getComparator());
        List<Integer> tids = new ArrayList<>();
        for (BaseTable t : copy) {
            tids.add(t.getTid());
        }
        return tids;
    }

    @Test
    public void clicksFlipTheOrderAndPhantomTablesStayLast() {
        BaseApplication app = BaseApplication.getInstance();
        MainHallTableHeader header = (MainHallTableHeader) LayoutInflater.from(app).inflate(app.getMainHallHeaderLayouyId(), null);
        // A one-element array, so the lambda can raise the count.
        int[] changes = {0};
        header.addOnComparatorChangedListener(() -> changes[0]++);
        List<BaseTable> tables = Arrays.asList(
                table(0, 0, false), table(1, 4, false), table(2, 4, true), table(3, 2, false), table(4, 0, false));

        // by default: the reverse of "paid tables by falling cost, then free tables by table id"
        assertEquals(Arrays.asList(4, 0, 3, 1, 2), sorted(tables, header));
        // Worked default: paid tables 1 (cost 4) and 3 (cost 2), then free tables 0 and 4, gives
        // 1,3,0,4; reversed, that is 4,0,3,1, with phantom table 2 still last. The tickets click
        // flips it to 1,3,0,4,2.
        header.findViewById(R.id.row_tickets_header).performClick();
        assertEquals(Arrays.asList(1, 3, 0, 4, 2), sorted(tables, header));
        // On the table id column, the first click sorts ids high to low, 4,3,1,0; the second flips
        // them to low to high; table 2 stays last both times.
        header.findViewById(R.id.table_id_header).performClick();
        assertEquals(Arrays.asList(4, 3, 1, 0, 2), sorted(tables, header));
        header.findViewById(R.id.table_id_header).performClick();
        assertEquals(Arrays.asList(0, 1, 3, 4, 2), sorted(tables, header));
        // Three clicks, three comparator-change calls.
        assertEquals(3, changes[0]);
    }
}
