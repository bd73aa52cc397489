/*
 * Opens four tables owned by other users, each with one option changed, and signs in a user with 3
 * tickets. It then taps each table's row in the hall list and reads the dialog it shows. The
 * invite-only and no-watchers tables must hide the matching action and say why, and the cost-10
 * table must offer Buy tickets. The cost-4 table's play leads to the terms screen, whose play
 * button works only after the agree box is ticked and then starts the game screen. The tap helper
 * finds a table by a predicate over the list's items, so the test does not depend on row order.
 */
package com.syvavex.base.ui.dialogs;

import static com.syvavex.base.StandInSession.nextStarted;
import static com.syvavex.base.StandInSession.shows;
import static com.syvavex.base.StandInSession.waitFor;
import static com.syvavex.base.StandInSession.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.syvavex.base.R;
import com.syvavex.base.StandInSession;
import com.syvavex.base.StandInTestRunner;
import com.syvavex.base.authorization.activities.TermsActivity;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.TableOptions;
import com.zalrilin.redmahjonggc.game.GameActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.Consumer;
import java.util.function.Predicate;

import standin.server.ApiServer;

/**
 * Joining from the main hall's table list: what the table's dialog refuses (invitation only, too few tickets with
 * Buy tickets offered, no watchers), and a paid table, joined through the terms screen once its box is ticked.
 */
@RunWith(StandInTestRunner.class)
public class TableJoinJobTest {

    @After
    public void signOut() {
        StandInSession.signOut();
    }

    @Test
    public void refusedJoinsAndAPaidTable() throws Exception {
        // Each owner opens one table whose options differ from the defaults in a single field.
        open("nora", o -> o.inviteOnly = true);
        open("omar", o -> o.noWatchers = true);
        open("pia", o -> o.cost = 10);
        open("quin", o -> o.cost = 4);
        ApiServer.register("lena", "jade55");
        // With 3 tickets, the test expects the cost-4 table to be playable and the cost-10 one to
        // be refused.
        ApiServer.deposit("lena", 3);
        MainHallActivity hall = StandInSession.signIn("lena", "jade55");

        View inviteOnly = tap(hall, t -> t.getOpt().inviteOnly);
        assertTrue(shows(inviteOnly, hall.getString(R.string.join_table_invite_only)));
        // No view in the dialog may show the Play label.
        assertNull(withText(inviteOnly, hall.getString(R.string.main_hall_table_action_play)));

        View noWatchers = tap(hall, t -> t.getOpt().noWatchers);
        assertTrue(shows(noWatchers, hall.getString(R.string.join_table_no_watch_allowed)));
        assertNull(withText(noWatchers, hall.getString(R.string.main_hall_table_action_watch)));

        View tooPoor = tap(hall, t -> t.getOpt().cost == 10);
        assertTrue(shows(tooPoor, hall.getString(R.string.join_table_too_poor)));
        // latest is the dialog the last tap opened, here the cost-10 table's dialog.
        assertEquals(hall.getString(R.string.buy_tickets), latest().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // Play on the affordable table goes through the terms screen rather than straight to the
        // game.
        withText(tap(hall, t -> t.getOpt().cost == 4), hall.getString(R.string.main_hall_table_action_play)).performClick();
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class, nextStarted(hall, TermsActivity.class))
                .setup().get();
        View play = terms.findViewById(R.id.playButton);
        // Play starts disabled and is enabled by ticking the agree checkbox.
        assertFalse(play.isEnabled());
        terms.findViewById(R.id.agreeCheckbox).performClick();
        // Clicked only after the box is ticked, because a disabled button would not act.
        play.performClick();
        // the server seats lena, and the client opens the game screen
        nextStarted(terms, GameActivity.class);
    }

    /**
     * Builds default TableOptions, lets the lambda change one field, and has the owner open a
     * table with them.
     */
    private static void open(String owner, Consumer<TableOptions> set) throws Exception {
        TableOptions options = new TableOptions.Builder().create();
        set.accept(options);
        StandInSession.openTable(owner, options);
    }

    /** Taps the table list's row of the first table that matches, and returns the dialog it shows. */
    private static View tap(MainHallActivity hall, Predicate<BaseTable> which) throws Exception {
        ListView tables = hall.findViewById(R.id.listView);
        // A one-element array, so the lambda passed to waitFor can leave the found position for
        // the lines after it.
        int[] row = {-1};
        waitFor(() -> {
            // Rescans every item on each check and stops at the first BaseTable the predicate
            // accepts, skipping items that are not tables. If none matches, row[0] ends equal to
            // the count and the check returns false.
            for (row[0] = 0; row[0] < tables.getCount(); row[0]++) {
                Object item = tables.getItemAtPosition(row[0]);
                if (item instanceof BaseTable && which.test((BaseTable) item)) return true;
            }
            return false;
        });
        // the user scrolls to the row first
        tables.setSelection(row[0]);
        // A ListView has child views only for visible rows, so the child index is the position
        // minus the first visible position: row 7 with first visible 5 is child 2. This waits
        // until that child exists after setSelection.
        waitFor(() -> tables.getChildAt(row[0] - tables.getFirstVisiblePosition()) != null);
        // Passes the row view, its position and id 0, which runs the list's item-click handler as
        // a tap would.
        tables.performItemClick(tables.getChildAt(row[0] - tables.getFirstVisiblePosition()), row[0], 0);
        // Returns the decor view of the dialog the tap opened, so callers can search its texts.
        return latest().getWindow().getDecorView();
    }

    private static AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
