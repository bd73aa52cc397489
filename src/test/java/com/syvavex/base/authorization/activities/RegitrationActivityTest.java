/*
 * Checks the sign-up form's local validation with no server behind it: each press of the sign-up
 * button reports only the first failing check, so the test fixes one field per round and reads the
 * next message. It then checks the phone number rule behind the send-code button. Messages appear
 * either in the note views under the fields or in the latest dialog.
 */
package com.syvavex.base.authorization.activities;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.syvavex.base.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The sign-up form's own checks, made before anything is sent. */
@RunWith(RobolectricTestRunner.class)
public class RegitrationActivityTest {
    /**
     * Set by the test before the helpers below read views from it.
     */
    private RegitrationActivity activity;

    private void fill(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * android.R.id.message is the platform's message view inside an alert dialog.
     */
    private String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void formChecksStopAtTheFirstProblem() {
        ActivityController<RegitrationActivity> controller = Robolectric.buildActivity(RegitrationActivity.class).setup();
        activity = controller.get();

        activity.findViewById(R.id.signupButton).performClick();
        // With every field empty, the username error comes first.
        assertEquals(activity.getString(R.string.signup_reg_username_error), text(R.id.checkLoginNote));

        fill(R.id.username, "alice");
        // A three-character password is refused with the password error, even though both fields
        // match.
        fill(R.id.passwd, "abc");
        fill(R.id.confirm_passwd, "abc");
        activity.findViewById(R.id.signupButton).performClick();
        assertEquals(activity.getString(R.string.signup_reg_passwd_error), text(R.id.passNote));

        // Four characters pass the length check, so the mismatch with the confirmation "abc" is
        // reported next.
        fill(R.id.passwd, "abcd");
        activity.findViewById(R.id.signupButton).performClick();
        assertEquals(activity.getString(R.string.signup_reg_passwd_confirm_error), text(R.id.passNote));

        fill(R.id.confirm_passwd, "abcd");
        activity.findViewById(R.id.signupButton).performClick();
        // With matching passwords the note goes back to its normal text, and the missing e-mail is
        // reported in a dialog.
        assertEquals(activity.getString(R.string.signup_note2), text(R.id.passNote));
        assertEquals("no e-mail", activity.getString(R.string.signup_fill_all), dialogMessage());

        ((RadioButton) activity.findViewById(R.id.phoneRadioButton)).setChecked(true);
        fill(R.id.phoneEdit, "5551234");
        activity.findViewById(R.id.sendCodeButton).performClick();
        // The number without a leading plus is refused; the same digits with "+1" in front are
        // accepted and a code is reported as sent.
        assertEquals(activity.getString(R.string.number_format), dialogMessage());
        fill(R.id.phoneEdit, "+15551234");
        activity.findViewById(R.id.sendCodeButton).performClick();
        assertEquals(activity.getString(R.string.confirm_code_send), dialogMessage());
        // Takes the activity through its remaining lifecycle steps.
        controller.pause().stop().destroy();
    }
}
