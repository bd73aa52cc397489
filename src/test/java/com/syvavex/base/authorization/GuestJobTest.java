/*
 * Checks the guest path: with ApiServer running, the login screen's guest button signs in with no
 * account and starts the main hall. The test builds the hall from the intent the login screen
 * started, then polls until the hall's name label begins with "Guest". It also checks that the
 * shared HTTPClient reports a guest player.
 */
package com.syvavex.base.authorization;

import static com.syvavex.base.StandInSession.nextStarted;
import static com.syvavex.base.StandInSession.waitFor;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.StandInSession;
import com.syvavex.base.StandInTestRunner;
import com.syvavex.base.authorization.activities.LoginActivity;
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.mainhall.MainHallActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import standin.server.ApiServer;

/** Guest: an anonymous Firebase sign-in opens a guest account, and the main hall opens for it. */
@RunWith(StandInTestRunner.class)
public class GuestJobTest {

    @After
    public void signOut() {
        // Runs after each test, so the next test in this runner does not start inside the guest
        // session.
        StandInSession.signOut();
    }

    @Test
    public void guestPlaysWithoutAnAccount() throws Exception {
        ApiServer.start();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.guestButton).performClick();

        // Robolectric does not launch the started activity itself, so the hall is built from the
        // intent that nextStarted takes from the login screen.
        MainHallActivity hall = Robolectric.buildActivity(MainHallActivity.class, nextStarted(login, MainHallActivity.class)).setup().get();
        // The label is filled only after the login reply arrives, so the test polls it instead of
        // reading it at once.
        waitFor(() -> ((TextView) hall.findViewById(R.id.userNameLabel)).getText().toString().startsWith("Guest"));
        assertTrue(HTTPClient.getInstance().isGuestPlayer());
    }
}
