package com.syvavex.base.authorization;

import static com.syvavex.base.StandInSession.logIn;
import static com.syvavex.base.StandInSession.shows;
import static com.syvavex.base.StandInSession.waitFor;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.syvavex.base.R;
import com.syvavex.base.StandInSession;
import com.syvavex.base.StandInTestRunner;
import com.syvavex.base.authorization.activities.LoginActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import standin.server.ApiServer;

/** A user the operator has banned signs in: the login form shows the ban notice, and the hall never opens. */
@RunWith(StandInTestRunner.class)
public class BanJobTest {

    @After
    public void signOut() {
        StandInSession.signOut();
    }

    @Test
    public void bannedUserGetsTheBanNoticeAndStaysOut() throws Exception {
        ApiServer.start();
        ApiServer.register("carl", "pine55");
        ApiServer.ban("carl");
        LoginActivity login = logIn("carl", "pine55");
        String banned = login.getString(R.string.LOGIN_BANNED);
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), banned));
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
