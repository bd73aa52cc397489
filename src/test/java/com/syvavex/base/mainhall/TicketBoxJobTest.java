/*
 * Starts ApiServer, registers tina with a deposit of 7.5, signs in, and waits until the hall's
 * ticket label reads 7.5.
 */
package com.syvavex.base.mainhall;

import static com.syvavex.base.StandInSession.signIn;
import static com.syvavex.base.StandInSession.waitFor;

import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.StandInSession;
import com.syvavex.base.StandInTestRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.server.ApiServer;

/** The hall's ticket box shows the tickets on the account, which the game server sends after login. */
@RunWith(StandInTestRunner.class)
public class TicketBoxJobTest {

    @After
    public void signOut() {
        StandInSession.signOut();
    }

    @Test
    public void ticketBoxShowsTheAccountsTickets() throws Exception {
        ApiServer.start();
        ApiServer.register("tina", "maple6");
        ApiServer.deposit("tina", 7.5);
        MainHallActivity hall = signIn("tina", "maple6");
        // The label is polled through waitFor rather than read once. The double 7.5 must appear
        // exactly as "7.5", with no extra digits.
        waitFor(() -> "7.5".equals(((TextView) hall.findViewById(R.id.ticketLabel)).getText().toString()));
    }
}
