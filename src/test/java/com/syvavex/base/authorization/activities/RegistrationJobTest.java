package com.syvavex.base.authorization.activities;

import static com.syvavex.base.StandInSession.nextStarted;
import static com.syvavex.base.StandInSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.StandInSession;
import com.syvavex.base.StandInTestRunner;
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.mainhall.MainHallActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.server.ApiServer;

/**
 * Sign-up: "New player" on the login screen, the form sent to the stand-in API, back to login with the new account,
 * which must first confirm its e-mail with the mailed code (a wrong code is refused).
 */
@RunWith(StandInTestRunner.class)
public class RegistrationJobTest {

    /**
     * Runs after every test, pass or fail, so the sign-in made here does not carry into the next
     * test.
     */
    @After
    public void signOut() {
        StandInSession.signOut();
    }

    @Test
    public void newPlayerSignsUpConfirmsTheEmailAndSignsIn() throws Exception {
        ApiServer.start();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.newPlayerButton).performClick();
        Intent signup = nextStarted(login, RegitrationActivity.class);

        RegitrationActivity form = Robolectric.buildActivity(RegitrationActivity.class, signup).setup().get();
        // a guest name is the server's own: the name check refuses it as the sign-up would
        TextView note = form.findViewById(R.id.checkLoginNote);
        fill(form, R.id.username, "Guest12");
        // The name check answers from the server, so the note text is polled rather than read
        // once.
        waitFor(() -> note.getText().toString().equals("Guest names are taken by the server"));
        fill(form, R.id.username, "dora");
        // The expected note is the resource template with "dora" put into its placeholder.
        waitFor(() -> note.getText().toString().equals(String.format(form.getString(R.string.signup_note1_available), "dora")));
        fill(form, R.id.passwd, "bamboo7");
        fill(form, R.id.confirm_passwd, "bamboo7");
        fill(form, R.id.emailBlock, "dora@mail.example");
        form.findViewById(R.id.signupButton).performClick();

        // A one-slot array lets the lambdas below store the dialog they find, since a lambda can
        // only capture effectively final locals and the array reference stays final while its slot
        // changes.
        AlertDialog[] done = new AlertDialog[1];
        // Matching the title matters because the latest dialog may still be an earlier one; the
        // wait ends only when the success dialog is on top.
        waitFor(() -> (done[0] = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog()) != null
                && form.getString(R.string.signup_success_title).equals(shadowOf(done[0]).getTitle().toString()));
        done[0].getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent back = nextStarted(form, LoginActivity.class);

        LoginActivity again = Robolectric.buildActivity(LoginActivity.class, back).setup().get();
        // The login screen built from the returned intent must already hold the new account's
        // name.
        assertEquals("dora", ((EditText) again.findViewById(R.id.loginEdit)).getText().toString());
        fill(again, R.id.passwdEdit, "bamboo7");
        again.findViewById(R.id.loginButton).performClick();
        // The account is not yet confirmed, so signing in brings up the confirmation-required
        // dialog instead of the main hall.
        waitFor(() -> (done[0] = ShadowAlertDialog.getLatestAlertDialog()) != null
                && form.getString(R.string.confirm_requared_title).equals(shadowOf(done[0]).getTitle().toString()));
        done[0].getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        ConfirmSignupActivity confirm = Robolectric.buildActivity(ConfirmSignupActivity.class,
                nextStarted(again, ConfirmSignupActivity.class)).setup().get();
        confirm.findViewById(R.id.emailRadioButton).performClick();
        // "1" stands for a wrong code; the wait below expects the wrong-code message in the latest
        // dialog.
        fill(confirm, R.id.confirmEditText, "1");
        confirm.findViewById(R.id.confirmButton).performClick();
        waitFor(() -> StandInSession.shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                form.getString(R.string.confirm_email_error_wrong_code)));
        fill(confirm, R.id.confirmEditText, ApiServer.mailedCode("dora"));
        confirm.findViewById(R.id.confirmButton).performClick();
        waitFor(() -> form.getString(R.string.confirm_signup_complete1).equals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // With the e-mail confirmed, the same sign-in now reaches the main hall, and the HTTP
        // client's user is "dora".
        again.findViewById(R.id.loginButton).performClick();
        nextStarted(again, MainHallActivity.class);
        assertEquals("dora", HTTPClient.getInstance().getUser());
    }

    /**
     * Sets the text directly, as typing would, without focus or key events.
     */
    private static void fill(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
