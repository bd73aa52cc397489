package com.syvavex.base.authorization.activities;

import static com.syvavex.base.StandInSession.nextStarted;
import static com.syvavex.base.StandInSession.signIn;
import static com.syvavex.base.StandInSession.waitFor;
import static com.syvavex.base.StandInSession.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.StandInSession;
import com.syvavex.base.StandInTestRunner;
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.manageaccount.ManageAccountActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Complete registration from the hall's avatar: the form refuses an empty name and a bad ZIP code, then registers; the hall then opens the account hub. */
@RunWith(StandInTestRunner.class)
public class CompleteRegistrationJobTest {

    @After
    public void signOut() {
        // Signs out after each test, so the next one starts without this session.
        StandInSession.signOut();
    }

    @Test
    public void registrationCompletedFromTheHallOpensTheAccountHub() throws Exception {
        MainHallActivity hall = signIn("vera", "orchid4");
        hall.findViewById(R.id.userAvatarView).performClick();
        VipSignupActivity form = Robolectric.buildActivity(VipSignupActivity.class,
                nextStarted(hall, VipSignupActivity.class)).setup().get();
        View content = form.findViewById(android.R.id.content);
        // The country button gets text only once the form has loaded its lists.
        waitFor(() -> ((TextView) form.findViewById(R.id.countryButton)).getText().length() > 0);

        withText(content, "Submit").performClick();
        // The empty form is refused at once, before any request, so no wait is needed.
        assertEquals(form.getString(R.string.vip_signup_validation), message());

        fillIn(form, "Vera", "Holm");
        // a US address needs a state and a ZIP code that the server checks
        form.findViewById(R.id.countryButton).performClick();
        // The dialog's OK takes the entry offered first; the state frame appears for it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> form.findViewById(R.id.stateFrame).getVisibility() == View.VISIBLE);
        form.findViewById(R.id.stateButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ((TextView) form.findViewById(R.id.stateButton)).getText().length() > 0);
        ((EditText) form.findViewById(R.id.postalCodeEdit)).setText("3520");
        withText(content, "Submit").performClick();
        waitFor(() -> form.getString(R.string.vip_signup_failed_bad_zip).equals(message()));
        ((EditText) form.findViewById(R.id.postalCodeEdit)).setText("35203");
        withText(content, "Submit").performClick();
        waitFor(() -> form.getString(R.string.vip_signup_congratulations).equals(message()));
        // the form stays open until its OK is pressed
        assertFalse(form.isFinishing());

        // OK signs in again and opens the hub: the login's status now has the VIP bit, and the hall's menu opens the hub too
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The form's OK starts the hub.
        nextStarted(form, ManageAccountActivity.class);
        waitFor(() -> HTTPClient.getInstance().isVIP());
        // After the new sign-in the hall's menu also opens the hub.
        hall.findViewById(R.id.menuButton).performClick();
        withText(hall.getWindow().getDecorView(), "Manage account").performClick();
        nextStarted(hall, ManageAccountActivity.class);
    }

    /** The message of the dialog shown last. */
    public static String message() {
        // Null when no dialog was shown or it has no message view.
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Fills in the VIP form's real name, the year of birth it offers first, and the terms box. */
    public static void fillIn(VipSignupActivity form, String firstName, String lastName) throws Exception {
        ((EditText) form.findViewById(R.id.firstNameEdit)).setText(firstName);
        ((EditText) form.findViewById(R.id.lastNameEdit)).setText(lastName);
        form.findViewById(R.id.year).performClick();
        // The year dialog's OK takes the year offered first.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button shows the year only after the dialog closes, so the test waits for it.
        waitFor(() -> ((TextView) form.findViewById(R.id.year)).getText().length() > 0);
        ((CheckBox) form.findViewById(R.id.termsCheckBox)).setChecked(true);
    }
}
