package com.syvavex.base.authorization;

import static com.syvavex.base.StandInSession.logIn;
import static com.syvavex.base.StandInSession.nextStarted;
import static com.syvavex.base.StandInSession.shows;
import static com.syvavex.base.StandInSession.waitFor;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;
import com.syvavex.base.StandInSession;
import com.syvavex.base.StandInTestRunner;
import com.syvavex.base.authorization.activities.LoginActivity;
import com.syvavex.base.mainhall.MainHallActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.server.ApiServer;

/**
 * A user the operator has banned signs in: the login form shows the ban notice, and the hall never opens. The app
 * opened again goes to the hall with the session the login kept, and the game server refuses the banned user.
 */
@RunWith(StandInTestRunner.class)
public class BanJobTest {

    @After
    public void signOut() {
        // @After runs even when the test fails midway, so the next test always starts signed out.
        StandInSession.signOut();
    }

    @Test
    public void bannedUserGetsTheBanNoticeAndStaysOut() throws Exception {
        // carl has played before: he signed in, then logged out from the hall (its game server stays known)
        MainHallActivity hall = StandInSession.signIn("carl", "pine55");
        // Back in the hall asks for logout; the positive button confirms it and opens the login
        // screen.
        hall.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        nextStarted(hall, LoginActivity.class);
        // Waits until the game connection is gone before the ban, so the refusal later comes on a
        // new connection.
        waitFor(() -> !BaseApplication.getInstance().getConnectManager().getTcpClient().isConnected());
        ApiServer.ban("carl");
        // Same account again; the ban notice is expected in place of the hall.
        LoginActivity login = logIn("carl", "pine55");
        String banned = login.getString(R.string.LOGIN_BANNED);
        // Looks through the dialog's views for the ban text, whatever kind of dialog it is.
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), banned));
        // nextStarted already took the login screen's start, so any intent here would come from
        // the banned login.
        assertNull(shadowOf(login).getNextStartedActivity());

        // the app opened again goes to the hall with the session it kept; the game server refuses the banned user
        Dialog notice = ShadowDialog.getLatestDialog();
        // The login's notice is kept so the wait below can tell it apart. A new login screen uses
        // the kept session and starts the hall.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Robolectric.buildActivity(MainHallActivity.class, nextStarted(again, MainHallActivity.class)).setup();
        // A dialog other than the login's notice, with the same ban text, comes from the hall's
        // connection to the game server.
        waitFor(() -> ShadowDialog.getLatestDialog() != notice
                && shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), banned));
    }
}
