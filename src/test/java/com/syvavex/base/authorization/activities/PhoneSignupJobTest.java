/*
 * Signs a new player up by phone. On the registration form the user name and password are filled,
 * the phone option is chosen and a code is requested. Once the device has put the texted
 * six-character code in its field, the form is submitted and the success dialog is awaited.
 * Finally the new credentials log in and the main hall must start. The session is signed out after
 * the test.
 */
package com.syvavex.base.authorization.activities;

import static com.syvavex.base.StandInSession.logIn;
import static com.syvavex.base.StandInSession.nextStarted;
import static com.syvavex.base.StandInSession.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.EditText;

import com.syvavex.base.R;
import com.syvavex.base.StandInSession;
import com.syvavex.base.StandInTestRunner;
import com.syvavex.base.mainhall.MainHallActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.server.ApiServer;

/** Sign-up by phone: the texted code (read by the device) confirms the number, and the new account signs in at once. */
@RunWith(StandInTestRunner.class)
public class PhoneSignupJobTest {

    @After
    public void signOut() {
        // Signs out after the test, since the final login leaves the new account signed in.
        StandInSession.signOut();
    }

    @Test
    public void newPlayerSignsUpWithAPhoneNumber() throws Exception {
        ApiServer.start();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.newPlayerButton).performClick();
        RegitrationActivity form = Robolectric.buildActivity(RegitrationActivity.class,
                nextStarted(login, RegitrationActivity.class)).setup().get();
        ((EditText) form.findViewById(R.id.username)).setText("omar");
        ((EditText) form.findViewById(R.id.passwd)).setText("cedar6");
        ((EditText) form.findViewById(R.id.confirm_passwd)).setText("cedar6");
        // Choosing the phone option first is what makes the phone fields below take part in
        // sign-up.
        form.findViewById(R.id.phoneRadioButton).performClick();
        ((EditText) form.findViewById(R.id.phoneEdit)).setText("+15550100");
        form.findViewById(R.id.sendCodeButton).performClick();
        // Sending the code raises a confirmation dialog, and its positive button goes on with the
        // request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        EditText code = form.findViewById(R.id.phoneCodeEdit);
        // The code field is filled asynchronously, so the test waits until it holds exactly six
        // characters before submitting.
        waitFor(() -> code.getText().length() == 6);
        form.findViewById(R.id.signupButton).performClick();
        // The message is read through the shadow of the latest AlertDialog and compared with the
        // phone sign-up success string.
        waitFor(() -> form.getString(R.string.signup_success_message_phone1).equals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));

        // A login with the new name and password must reach the main hall, which shows the account
        // was created.
        nextStarted(logIn("omar", "cedar6"), MainHallActivity.class);
    }
}
