/*
 * Gives sam two deposits, 5 and 7, then opens the account statement through the hall and the
 * account hub and checks its labels. openStatement can be reused by other tests. It relies on
 * AccountChangesJobTest.openHub, clicks the hub's Account statement entry, and builds
 * BalanceActivity from the Intent the hub started.
 */
package com.syvavex.base.manageaccount;

import static com.syvavex.base.StandInSession.nextStarted;
import static com.syvavex.base.StandInSession.signIn;
import static com.syvavex.base.StandInSession.waitFor;
import static com.syvavex.base.StandInSession.withText;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.StandInSession;
import com.syvavex.base.StandInTestRunner;
import com.syvavex.base.mainhall.MainHallActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import standin.server.ApiServer;

/** Account statement: the hub's statement lists what moved tickets on the account, with the period's start and end balance. */
@RunWith(StandInTestRunner.class)
public class AccountStatementJobTest {

    @After
    public void signOut() {
        StandInSession.signOut();
    }

    @Test
    public void statementShowsThePeriodsPurchasesAndBalances() throws Exception {
        ApiServer.start();
        ApiServer.register("sam", "cedar8");
        ApiServer.deposit("sam", 5);
        ApiServer.deposit("sam", 7);
        ApiServer.completeRegistration("sam", "Sam", "Reed");
        BalanceActivity statement = openStatement(signIn("sam", "cedar8"));
        TextView total = statement.findViewById(R.id.totalLabel);
        // Waits for the count of two transactions, one for each deposit, before any other label is
        // read.
        waitFor(() -> total.getText().toString().equals("Transactions: 2"));
        // The expected header follows the device clock. The period starts three days before today,
        // and days are written in English as month, day and year, so the text depends on the day
        // the test runs.
        SimpleDateFormat day = new SimpleDateFormat("MMM dd yyyy", Locale.ENGLISH);
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DATE, -3);
        // The end balance of 12 is the sum of both deposits, 5 + 7. The start balance must read 5.
        assertEquals("Balance on " + day.format(start.getTime()) + ": 5 tickets. Balance on "
                        + day.format(Calendar.getInstance().getTime()) + ": 12 tickets.",
                ((TextView) statement.findViewById(R.id.balance_header_text)).getText().toString());
        // Added is the same 5 + 7, written with two decimals as 12.00.
        assertEquals("Added: 12.00 tickets", ((TextView) statement.findViewById(R.id.addedTitcketsLabel)).getText().toString());
    }

    /** Opens the account statement from the hall, through the account hub. */
    public static BalanceActivity openStatement(MainHallActivity hall) throws Exception {
        // The hub's entry is found by its visible text, so renaming the label in the layout breaks
        // this helper.
        ManageAccountActivity hub = AccountChangesJobTest.openHub(hall);
        withText(hub.findViewById(android.R.id.content), "Account statement").performClick();
        return Robolectric.buildActivity(BalanceActivity.class, nextStarted(hub, BalanceActivity.class)).setup().get();
    }
}
