package com.syvavex.base.authorization;

import static com.syvavex.base.StandInSession.nextStarted;
import static com.syvavex.base.StandInSession.shows;
import static com.syvavex.base.StandInSession.waitFor;
import static com.syvavex.base.StandInSession.withText;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.SocialAuthActivity;
import com.syvavex.base.StandInSession;
import com.syvavex.base.StandInTestRunner;
import com.syvavex.base.authorization.activities.ChangeLoginActivity;
import com.syvavex.base.authorization.activities.CompleteRegistrationJobTest;
import com.syvavex.base.authorization.activities.LoginActivity;
import com.syvavex.base.authorization.activities.VipSignupActivity;
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.manageaccount.ChangePasswordActivity;
import com.syvavex.base.manageaccount.ManageAccountActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.server.ApiServer;

/**
 * Social sign-in (Facebook; Twitter takes the same path): the service's token opens an account whose name the user
 * then picks (ChangeLoginActivity), a name in use refused; the token signs that account in again. The registration
 * completed (VipSignupActivity) signs in again by the session, and the hall's Manage account then opens the hub. The
 * account has no password until the user sets a first one, with which it then signs in by name.
 */
@RunWith(StandInTestRunner.class)
public class SocialSignInJobTest {

    @After
    public void signOut() {
        // Signs out after each test, so the next sign-in starts without this session.
        StandInSession.signOut();
    }

    @Test
    public void facebookUserPicksANameThenSignsInWithIt() throws Exception {
        ApiServer.start();
        // The login receives the Facebook result and then starts the name screen.
        LoginActivity login = signInWith(R.id.auth_with_fb, SocialAuthActivity.class);
        ChangeLoginActivity change = Robolectric.buildActivity(ChangeLoginActivity.class,
                nextStarted(login, ChangeLoginActivity.class)).setup().get();
        // a name in use is refused
        ApiServer.register("kai", "maple2");
        // kai was registered above, so the note reads unavailable, and submitting it still reaches
        // the server, which refuses.
        submitName(change, "kai", R.string.signup_note1_unavailable);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                change.getString(R.string.change_login_error_is_already_in_use)));
        // An unused name is taken and leads to the hall.
        submitName(change, "hana", R.string.signup_note1_available);
        hallShows(nextStarted(change, MainHallActivity.class), "hana");

        // the same Facebook account next time: straight into the hall, no name to pick
        StandInSession.signOut();
        MainHallActivity hall = Robolectric.buildActivity(MainHallActivity.class,
                nextStarted(signInWith(R.id.auth_with_fb, SocialAuthActivity.class), MainHallActivity.class)).setup().get();

        // she completes her registration; the form's OK signs her in again by her session, and the hall knows it
        waitFor(() -> HTTPClient.getInstance().getSession() != null);
        hall.findViewById(R.id.userAvatarView).performClick();
        VipSignupActivity form = Robolectric.buildActivity(VipSignupActivity.class,
                nextStarted(hall, VipSignupActivity.class)).setup().get();
        // The country button has text only once the form has loaded its data.
        waitFor(() -> ((TextView) form.findViewById(R.id.countryButton)).getText().length() > 0);
        CompleteRegistrationJobTest.fillIn(form, "Hana", "Mori");
        withText(form.findViewById(android.R.id.content), "Submit").performClick();
        waitFor(() -> form.getString(R.string.vip_signup_congratulations).equals(CompleteRegistrationJobTest.message()));
        // OK on the congratulations dialog closes the form and starts the hub.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(form::isFinishing);
        nextStarted(form, ManageAccountActivity.class);
        // The flag is set by the sign-in that follows OK, so the test waits for it.
        waitFor(() -> HTTPClient.getInstance().isVIP());

        // the account has no password: in the hub the user sets a first one, with no old one asked, and signs in with it
        hall.findViewById(R.id.menuButton).performClick();
        // The menu item is found by its text.
        withText(hall.getWindow().getDecorView(), "Manage account").performClick();
        ManageAccountActivity hub = Robolectric.buildActivity(ManageAccountActivity.class,
                nextStarted(hall, ManageAccountActivity.class)).setup().get();
        // The hub shows the name picked on the name screen.
        waitFor(() -> "hana".equals(((TextView) hub.findViewById(R.id.loginLabel)).getText().toString()));
        withText(hub.findViewById(android.R.id.content), "Change password").performClick();
        ChangePasswordActivity password = Robolectric.buildActivity(ChangePasswordActivity.class,
                nextStarted(hub, ChangePasswordActivity.class)).setup().get();
        // With no password on the account, the old-password field is hidden.
        assertEquals(View.GONE, password.findViewById(R.id.oldPasswordEdit).getVisibility());
        ((EditText) password.findViewById(R.id.newPasswordEdit)).setText("plum42");
        ((EditText) password.findViewById(R.id.confirmNewPasswordEdit)).setText("plum42");
        password.findViewById(R.id.submitButton).performClick();
        waitFor(password::isFinishing);
        StandInSession.signOut();
        // Reaching the hall shows that the first password now signs in by name.
        nextStarted(StandInSession.logIn("hana", "plum42"), MainHallActivity.class);
    }

    /** Taps a sign-in button on the login form and hands the sign-in screen's result back to it. */
    static LoginActivity signInWith(int button, Class<? extends Activity> screen) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(button).performClick();
        // Robolectric neither launches the screen nor returns its result, so the test builds the
        // screen from the started intent.
        Intent started = nextStarted(login, screen);
        Activity signIn = Robolectric.buildActivity(screen, started).setup().get();
        // The result code and intent are set only once the screen finishes.
        waitFor(signIn::isFinishing);
        // Hands the screen's result code and intent back to the login, as the system would on
        // return.
        shadowOf(login).receiveResult(started, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        return login;
    }

    /** Types a name, reads the screen's note on it once the name is checked, then submits it. */
    static void submitName(ChangeLoginActivity change, String name, int note) throws Exception {
        ((EditText) change.findViewById(R.id.userName)).setText(name);
        // The note's format is filled with this name, so a note left over from an earlier name
        // never matches.
        String checked = String.format(change.getString(note), name);
        // the user submits once the name check is over
        waitFor(() -> checked.equals(((TextView) change.findViewById(R.id.checkLoginNote)).getText().toString())
                && change.getActiveCheckNameTask().isCompleted());
        change.findViewById(R.id.changeLoginSubmitButton).performClick();
    }

    private static void hallShows(Intent started, String name) throws Exception {
        MainHallActivity hall = Robolectric.buildActivity(MainHallActivity.class, started).setup().get();
        waitFor(() -> name.equals(((TextView) hall.findViewById(R.id.userNameLabel)).getText().toString()));
    }
}
