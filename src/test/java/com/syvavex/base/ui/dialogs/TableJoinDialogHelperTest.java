/*
 * Builds a hall table from mahjong options with a chosen cost and watcher rule, shows its join
 * dialog on a HostActivity, and reads the dialog's rows to see which actions are offered. setUp
 * fixes the user state on the shared HTTPClient instance: 2.5 balance and no bonus tickets.
 * tearDown clears the balance afterwards. Each show call replaces the table field, which rows then
 * uses to check the first row.
 */
package com.syvavex.base.ui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.syvavex.base.HostActivity;
import com.syvavex.base.R;
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.model.AbstractModelFactory;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.TableOptions;
import com.zalrilin.redmahjonggc.model.MahjongTableOptions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The play/watch dialog of a hall table offers only what the table and the user's tickets allow. */
@RunWith(RobolectricTestRunner.class)
public class TableJoinDialogHelperTest {
    private ActivityController<HostActivity> controller;
    private HostActivity activity;
    private BaseTable table;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(HostActivity.class).setup();
        activity = controller.get();
        // With these values, the test expects cost 6 to refuse play, and costs 4 and 0 to offer
        // it.
        HTTPClient.getInstance().currentUserInfo.bonusTickets = false;
        HTTPClient.getInstance().currentUserInfo.accountBalance = 2.5f;
    }

    @After
    public void tearDown() {
        // Takes the activity through pause, stop and destroy before the next setUp builds a fresh
        // one.
        controller.pause().stop().destroy();
        HTTPClient.getInstance().currentUserInfo.accountBalance = null;
    }

    private AlertDialog show(int cost, boolean noWatchers) {
        // Starts from default TableOptions and sets only the game type, cost and watcher flag.
        MahjongTableOptions opt = new MahjongTableOptions(new TableOptions.Builder().create());
        opt.gameTableOptions.setGameType("riichi_mahjong");
        opt.cost = cost;
        opt.noWatchers = noWatchers;
        // Kept in the field so that rows can compare the dialog's first row with this table's long
        // description.
        table = AbstractModelFactory.getInstance().createTable(0, 2, opt);
        new TableJoinDialogHelper(activity).showTableJoinDialog(table);
        // The dialog is found as the latest AlertDialog shown, so it is the one this
        // showTableJoinDialog call opened.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The dialog's rows after the table's long description: a button for an allowed action, a text saying why not otherwise. */
    private List<String> rows(AlertDialog dialog) {
        ViewGroup view = (ViewGroup) shadowOf(dialog).getView();
        // Child 0 is the table's long description; every later child is one row.
        assertEquals(table.getMatchStringLong(), ((TextView) view.getChildAt(0)).getText().toString());
        List<String> rows = new ArrayList<>();
        for (int i = 1; i < view.getChildCount(); i++) {
            TextView row = (TextView) view.getChildAt(i);
            // Button is a TextView subclass, so one cast covers both. The prefix separates an
            // offered action from a refusal text.
            rows.add((row instanceof Button ? "button " : "") + row.getText());
        }
        return rows;
    }

    private String text(int res) {
        return activity.getString(res);
    }

    @Test
    public void aTableTheUserCannotAffordOffersTicketsInsteadOfPlay() {
        AlertDialog dialog = show(6, false);
        // Cost 6: play is refused with too_poor, watching is refused for want of a ticket, and the
        // positive button becomes Buy tickets.
        assertEquals(Arrays.asList(text(R.string.join_table_too_poor), text(R.string.join_table_no_watch_ticket)), rows(dialog));
        assertEquals(text(R.string.buy_tickets), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        dialog = show(4, true);
        // Cost 4 with noWatchers: play is a button, and watching is refused by the table's rule.
        assertEquals(Arrays.asList("button " + text(R.string.main_hall_table_action_play), text(R.string.join_table_no_watch_allowed)), rows(dialog));

        dialog = show(0, false);
        // Cost 0 with watchers allowed: both actions are offered as buttons.
        assertEquals(Arrays.asList("button " + text(R.string.main_hall_table_action_play), "button " + text(R.string.main_hall_table_action_watch)), rows(dialog));
    }
}
