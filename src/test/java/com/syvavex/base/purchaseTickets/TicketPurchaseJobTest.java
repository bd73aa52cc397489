/*
 * Registers gail with a deposit of 5, logs in, and builds ManageAccountActivity, whose Buy tickets
 * button must be shown. The test waits for the dialog titled with R.string.buy_tickets, presses
 * its positive button, and lets the main looper run for a while. Afterwards the same dialog must
 * still be the latest one, and acct_value from ApiWrapper must still be 5.
 */
package com.syvavex.base.purchaseTickets;

import static com.syvavex.base.StandInSession.logIn;
import static com.syvavex.base.StandInSession.next;
import static com.syvavex.base.StandInSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import com.syvavex.base.R;
import com.syvavex.base.StandInSession;
import com.syvavex.base.StandInTestRunner;
import com.syvavex.base.httpserver.ApiWrapper;
import com.syvavex.base.manageaccount.ManageAccountActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import standin.server.ApiServer;

/** Buying tickets: the server allows it (can_buy), but Play Billing takes no payment here, so no tickets come. */
@RunWith(StandInTestRunner.class)
public class TicketPurchaseJobTest {

    @After
    public void signOut() {
        StandInSession.signOut();
    }

    @Test
    public void unpaidPurchaseGrantsNoTickets() throws Exception {
        ApiServer.register("gail", "circle3");
        ApiServer.deposit("gail", 5);
        next(logIn("gail", "circle3"));

        ManageAccountActivity account = Robolectric.buildActivity(ManageAccountActivity.class).setup().get();
        View buy = account.findViewById(R.id.buyTicketsButton);
        assertTrue(buy.isShown());
        buy.performClick();

        // A one-element array lets the waitFor lambda keep the dialog it found, since a lambda may
        // only capture effectively final locals.
        AlertDialog[] packs = new AlertDialog[1];
        waitFor(() -> (packs[0] = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog()) != null
                && account.getString(R.string.buy_tickets).equals(String.valueOf(shadowOf(packs[0]).getTitle())));
        packs[0].getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 40 rounds of 50 ms looper time and 25 ms real sleep give 2 s of simulated time and 1 s
        // of wall time for a new dialog or a balance change to appear.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
        assertSame(packs[0], ShadowAlertDialog.getLatestAlertDialog());
        // The delta of 0 requires exactly 5.0.
        assertEquals(5.0, Double.parseDouble(ApiWrapper.requestAction("account", null).get("acct_value")), 0);
    }
}
