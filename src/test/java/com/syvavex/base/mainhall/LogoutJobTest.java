/*
 * Signs in, then twice presses back in the main hall and answers the logout dialog. Cancel must
 * leave the hall open and the session on HTTPClient in place. Log out must finish the hall, clear
 * the session and start LoginActivity, which the test builds from the started intent to check that
 * its login button is shown.
 */
package com.syvavex.base.mainhall;

import static com.syvavex.base.StandInSession.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.syvavex.base.R;
import com.syvavex.base.StandInSession;
import com.syvavex.base.StandInTestRunner;
import com.syvavex.base.authorization.activities.LoginActivity;
import com.syvavex.base.httpserver.HTTPClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Logging out: back in the main hall asks first; Cancel keeps the session, Log out clears it and shows the login form. */
@RunWith(StandInTestRunner.class)
public class LogoutJobTest {

    @Test
    public void backAsksAndLogOutReturnsToTheLoginForm() throws Exception {
        MainHallActivity hall = StandInSession.signIn("ivan", "pearl44");

        // The negative button is Cancel, which must leave both the hall and the session untouched.
        confirm(hall, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(hall.isFinishing());
        assertNotNull(HTTPClient.getInstance().getSession());

        confirm(hall, DialogInterface.BUTTON_POSITIVE);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, nextStarted(hall, LoginActivity.class))
                .setup().get();
        assertTrue(hall.isFinishing());
        assertNull(HTTPClient.getInstance().getSession());
        assertTrue(login.findViewById(R.id.loginButton).isShown());
    }

    /** Presses back in the hall and answers the logout question with the given button. */
    private static void confirm(MainHallActivity hall, int button) {
        // Each press of back must raise the logout question; the message check confirms it is that
        // dialog and not another.
        hall.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(hall.getString(R.string.logout_message), String.valueOf(shadowOf(dialog).getMessage()));
        dialog.getButton(button).performClick();
        // Idling runs the work posted by the button click before the caller checks the session and
        // the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
