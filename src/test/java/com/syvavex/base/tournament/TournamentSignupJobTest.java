/*
 * Opens the details of a tournament with a fee of 8 for a user holding 5 tickets, and checks that
 * signing up is refused with a buy-tickets offer. It then tops the user up to 10, signs up and
 * withdraws. After sign-up, the button reads withdraw, the user is listed and the account shows 2.
 * After withdrawing, the button reads sign up again, the list is hidden and the balance is back to
 * 10. Each wait also requires the button to be visible, so the next tap is made only once it is
 * back.
 */
package com.syvavex.base.tournament;

import static com.syvavex.base.StandInSession.shows;
import static com.syvavex.base.StandInSession.signIn;
import static com.syvavex.base.StandInSession.waitFor;
import static com.syvavex.base.tournament.TournamentsJobTest.openDetails;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import com.syvavex.base.R;
import com.syvavex.base.StandInSession;
import com.syvavex.base.StandInTestRunner;
import com.syvavex.base.httpserver.ApiWrapper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.server.ApiServer;

/** Signing up for a tournament, which takes its entry fee or offers tickets, and withdrawing, which gives the fee back. */
@RunWith(StandInTestRunner.class)
public class TournamentSignupJobTest {

    @After
    public void signOut() {
        StandInSession.signOut();
    }

    @Test
    public void signUpTakesTheFeeOrOffersTicketsAndWithdrawRefundsIt() throws Exception {
        ApiServer.start();
        ApiServer.register("tom", "whistle1");
        // Fee 8, starting two hours from now, with 60 s a move.
        ApiServer.openTournament("tom", "Summer Cup", "Eight players", System.currentTimeMillis() / 1000 + 7200, 8, 60);
        ApiServer.register("uma", "lotus4");
        ApiServer.deposit("uma", 5);
        TournamentDetailsActivity details = openDetails(signIn("uma", "lotus4"));
        Button signup = details.findViewById(R.id.signupButton);
        View participants = details.findViewById(R.id.participantsContainer);
        assertEquals(details.getString(R.string.tournament_signup), signup.getText().toString());

        // 5 tickets don't cover the fee of 8: the buy-tickets offer
        signup.performClick();
        // The one-slot array lets the lambda store the dialog it found, since a lambda can capture
        // only effectively final locals.
        AlertDialog[] offer = new AlertDialog[1];
        // Waits for a dialog with the no-money message, not just any latest dialog, so an older
        // dialog cannot satisfy the check.
        waitFor(() -> (offer[0] = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog()) != null
                && details.getString(R.string.tournament_error_no_money).equals(String.valueOf(shadowOf(offer[0]).getMessage())));
        assertEquals(details.getString(R.string.buy_tickets), offer[0].getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Declines the offer, so no ticket purchase is started.
        offer[0].getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        ApiServer.deposit("uma", 5);
        signup.performClick();
        waitFor(() -> details.getString(R.string.tournament_withdraw).equals(signup.getText().toString())
                && signup.getVisibility() == View.VISIBLE && shows(participants, "uma"));
        // 10 tickets minus the fee of 8 leaves 2. The balance is parsed from the account action's
        // acct_value field and compared with zero tolerance.
        assertEquals(2, Double.parseDouble(ApiWrapper.requestAction("account", null).get("acct_value")), 0);

        signup.performClick();
        waitFor(() -> details.getString(R.string.tournament_signup).equals(signup.getText().toString())
                && signup.getVisibility() == View.VISIBLE && participants.getVisibility() == View.GONE);
        // Withdrawing returns the fee of 8, taking the balance from 2 back to 10.
        assertEquals(10, Double.parseDouble(ApiWrapper.requestAction("account", null).get("acct_value")), 0);
    }
}
