package com.zalrilin.redmahjonggc.game;

import static com.syvavex.base.StandInSession.nextStarted;
import static com.syvavex.base.StandInSession.shows;
import static com.syvavex.base.StandInSession.waitFor;
import static com.syvavex.base.StandInSession.withText;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.syvavex.base.R;
import com.syvavex.base.SocketPlayer;
import com.syvavex.base.StandInSession;
import com.syvavex.base.StandInTestRunner;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.model.BaseTable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Watching a table: a tap on its row, Watch, and the game screen opens with the user in a watcher seat. */
@RunWith(StandInTestRunner.class)
public class WatchTableJobTest {

    @After
    public void signOut() {
        StandInSession.signOut();
    }

    @Test
    public void userWatchesATable() throws Exception {
        SocketPlayer bob = new SocketPlayer("bob");
        bob.openTable();
        MainHallActivity hall = StandInSession.signIn("alice", "tiles88");
        ListView tables = hall.findViewById(R.id.listView);
        waitFor(() -> shows(tables, "bob"));
        for (int i = 0; i < tables.getCount(); i++) {
            if (tables.getItemAtPosition(i) instanceof BaseTable) tables.performItemClick(tables, i, i);
        }
        withText(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "Watch").performClick();

        GameActivity game = Robolectric.buildActivity(GameActivity.class, nextStarted(hall, GameActivity.class))
                .setup().get();
        assertTrue(game.getState().imWatching());
    }
}
