/*
 * Uses each item of the game screen's menu and checks which activity starts next, then leaves the
 * table with Back. The choose helper clicks the menu button and then the view whose text is the
 * item's string. nextStarted is given the expected activity class after each choice. Back brings
 * up the close-table warning; OK finishes the game screen. The main hall is then built from the
 * intent the game screen started, and its mini chat must report that the user left the table.
 */
package com.zalrilin.redmahjonggc.game;

import static com.syvavex.base.StandInSession.nextStarted;
import static com.syvavex.base.StandInSession.shows;
import static com.syvavex.base.StandInSession.waitFor;
import static com.syvavex.base.StandInSession.withText;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Looper;

import com.syvavex.base.R;
import com.syvavex.base.StandInSession;
import com.syvavex.base.StandInTestRunner;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.support.ContactUsActivity;
import com.zalrilin.redmahjonggc.mainhall.MahjongPreferencesActivity;
import com.zalrilin.redmahjonggc.support.MahjongHelpActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/** The game screen's menu: its items open their screens; Back, then OK to close the table, leaves it for the main hall. */
@RunWith(StandInTestRunner.class)
public class GameMenuJobTest {

    @After
    public void signOut() {
        StandInSession.signOut();
    }

    @Test
    public void menuItemsOpenTheirScreensAndClosingTheTableReturnsToTheHall() throws Exception {
        GameActivity game = StandInSession.sitDown("ruth", "sam", "wind77");
        choose(game, R.string.menu_preferences);
        nextStarted(game, MahjongPreferencesActivity.class);
        choose(game, R.string.menu_help);
        nextStarted(game, MahjongHelpActivity.class);
        choose(game, R.string.menu_contact_us);
        nextStarted(game, ContactUsActivity.class);

        // Back does not leave at once: it shows the close-table warning first.
        game.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog close = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shows(close.getWindow().getDecorView(), game.getString(R.string.TABLE_WARN_NORMAL)));
        // OK is found by its text in the dialog's view tree, not by button id.
        withText(close.getWindow().getDecorView(), game.getString(R.string.ok)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(game.isFinishing());
        // The hall is built with Robolectric from the intent the finishing game screen started,
        // and set up through its lifecycle.
        MainHallActivity hall = Robolectric.buildActivity(MainHallActivity.class, nextStarted(game, MainHallActivity.class))
                .setup().get();
        // Waited for rather than asserted, since the left-table message can reach the mini chat
        // after setup.
        waitFor(() -> shows(hall.findViewById(R.id.miniChatView), hall.getString(R.string.TABLE_YOU_LEFT)));
    }

    private static void choose(GameActivity game, int item) {
        game.findViewById(R.id.button_menu).performClick();
        // The item is found by its displayed string, so a changed label string changes which view
        // is clicked.
        withText(game.getWindow().getDecorView(), game.getString(item)).performClick();
    }
}
