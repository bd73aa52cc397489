/*
 * Checks the ticket flow at a paid table. carl opens the table over a socket, and each player gets
 * 5 deposited on the API server. erin is registered and completes her profile before she signs in.
 * Joining this table goes through the terms screen, whose checkbox must be ticked before play
 * opens the game screen, and GameJobTest.start then has both players press start. The hall's
 * ticket label follows the balance: 5 - 1 = 4.0 after the fee, and 4 + 2 = 6.0 after the win, with
 * 2 being both fees. The account statement lists the three movements.
 */
package com.zalrilin.redmahjonggc.game;

import static com.syvavex.base.StandInSession.nextStarted;
import static com.syvavex.base.StandInSession.shows;
import static com.syvavex.base.StandInSession.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.SocketPlayer;
import com.syvavex.base.StandInSession;
import com.syvavex.base.StandInTestRunner;
import com.syvavex.base.authorization.activities.TermsActivity;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.manageaccount.AccountStatementJobTest;
import com.syvavex.base.manageaccount.BalanceActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import standin.server.ApiServer;

/**
 * A game at a table with a cost: each player pays it when the game starts, and the winner gets what the table took;
 * the tickets won are shown, and the hall's ticket count and the account statement follow.
 */
@RunWith(StandInTestRunner.class)
public class TicketTableJobTest {

    @After
    public void signOut() {
        StandInSession.signOut();
    }

    @Test
    public void eachPaysTheFeeAndTheWinnerGetsWhatTheTableTook() throws Exception {
        SocketPlayer carl = new SocketPlayer("carl");
        // carl gets a deposit too, so he can pay the fee when the game starts.
        ApiServer.deposit("carl", 5);
        int tid = carl.openTable(2); // one ticket
        ApiServer.register("erin", "pearl31");
        ApiServer.deposit("erin", 5);
        ApiServer.completeRegistration("erin", "Erin", "Moss");
        MainHallActivity hall = StandInSession.signIn("erin", "pearl31");
        View tables = hall.findViewById(R.id.listView);
        waitFor(() -> shows(tables, "carl"));
        tables.findViewById(R.id.play_button).performClick();
        // For this table, the terms screen comes between the hall's play button and the game
        // screen.
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class, nextStarted(hall, TermsActivity.class)).setup().get();
        terms.findViewById(R.id.agreeCheckbox).performClick();
        terms.findViewById(R.id.playButton).performClick();
        GameJobTest.start(carl, tid, Robolectric.buildActivity(GameActivity.class, nextStarted(terms, GameActivity.class)).setup().get());
        TextView tickets = hall.findViewById(R.id.ticketLabel);
        // The label is on the hall, which keeps updating while the game screen is open: 5
        // deposited, less the 1-ticket fee, gives 4.0.
        waitFor(() -> tickets.getText().toString().equals("4.0"));

        // carl's message with his pid and the table id ends the game as a resign, which erin wins,
        // as the results text shows.
        carl.send(4, (byte) 1, (short) carl.pid, (short) tid);
        waitFor(() -> {
            Dialog results = ShadowDialog.getLatestDialog();
            return results != null && shows(results.getWindow().getDecorView(), "You won.\nReason: resign.");
        });
        // erin's 4 plus the 2 tickets the table took, 1 from each player, gives 6.0.
        waitFor(() -> tickets.getText().toString().equals("6.0"));
        BalanceActivity statement = AccountStatementJobTest.openStatement(hall);
        // The three rows are the deposit, the fee and the win.
        waitFor(() -> ((TextView) statement.findViewById(R.id.totalLabel)).getText().toString().equals("Transactions: 3"));
        // the rows: the purchase and the win added, the fee withdrawn
        assertEquals("Added: 7.00 tickets", ((TextView) statement.findViewById(R.id.addedTitcketsLabel)).getText().toString());
        // The fee is shown as a negative amount.
        assertEquals("Withdrawn: -1.00 tickets", ((TextView) statement.findViewById(R.id.withdrawnTitcketsLabel)).getText().toString());
    }
}
