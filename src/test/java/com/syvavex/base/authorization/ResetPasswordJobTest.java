/*
 * Checks password recovery from the login screen's "forgot password" button against ApiServer. A
 * registered user first gives an e-mail that is not the account's and gets the refusal dialog.
 * Then the user gives the account's own e-mail and gets the restored-password message followed by
 * that address. The helper answered polls for each dialog and dismisses it, so the second check
 * cannot be met by the first dialog.
 */
package com.syvavex.base.authorization;

import static com.syvavex.base.StandInSession.nextStarted;
import static com.syvavex.base.StandInSession.shows;
import static com.syvavex.base.StandInSession.waitFor;

import android.app.Dialog;
import android.widget.EditText;

import com.syvavex.base.R;
import com.syvavex.base.StandInTestRunner;
import com.syvavex.base.authorization.activities.LoginActivity;
import com.syvavex.base.authorization.activities.ResetPasswordActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import standin.server.ApiServer;

/** Reset password: the recovery is refused for another account's e-mail and done for the user's own. */
@RunWith(StandInTestRunner.class)
public class ResetPasswordJobTest {

    @Test
    public void userRecoversThePasswordWithTheAccountsEmail() throws Exception {
        ApiServer.start();
        ApiServer.register("ivan", "birch8");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.forgotPasswordButton).performClick();
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class,
                nextStarted(login, ResetPasswordActivity.class)).setup().get();
        ((EditText) reset.findViewById(R.id.usernameEditText)).setText("ivan");

        ((EditText) reset.findViewById(R.id.emailEdit)).setText("someone@mail.example");
        // The same form is submitted twice with only the e-mail changed; the user name typed above
        // stays in place.
        reset.findViewById(R.id.sendRequest).performClick();
        answered(reset.getString(R.string.recover_wrong_user_or_email));

        ((EditText) reset.findViewById(R.id.emailEdit)).setText("ivan@mail.example");
        reset.findViewById(R.id.sendRequest).performClick();
        // The success text is the resource string, a space and the e-mail address.
        answered(reset.getString(R.string.recover_password_restored_message) + " ivan@mail.example");
    }

    /** Waits for a dialog showing the text, then closes it. */
    private static void answered(String text) throws Exception {
        // A one-element array lets the lambda store the dialog it found, since a lambda can assign
        // only to effectively final locals through a holder.
        Dialog[] dialog = new Dialog[1];
        // The condition requires the dialog to be showing, so a dialog already dismissed never
        // satisfies a later wait.
        waitFor(() -> (dialog[0] = ShadowDialog.getLatestDialog()) != null && dialog[0].isShowing()
                && shows(dialog[0].getWindow().getDecorView(), text));
        // Dismissing ends the check, so the next call can be met only by a dialog shown after this
        // one.
        dialog[0].dismiss();
    }
}
