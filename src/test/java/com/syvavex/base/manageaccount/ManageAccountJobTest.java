/*
 * Registers erin, logs in, and builds ManageAccountActivity directly, with no Intent. It then
 * checks the login and e-mail labels. Next it opens ChangePasswordActivity from the Intent the
 * account screen started, fills the old, new and confirmation fields, and submits. Success is
 * checked twice: the form must finish with RESULT_OK, and a login through ApiWrapper with the new
 * password must return code "0".
 */
package com.syvavex.base.manageaccount;

import static com.syvavex.base.StandInSession.logIn;
import static com.syvavex.base.StandInSession.next;
import static com.syvavex.base.StandInSession.nextStarted;
import static com.syvavex.base.StandInSession.waitFor;
import static com.syvavex.base.StandInSession.withText;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.StandInSession;
import com.syvavex.base.StandInTestRunner;
import com.syvavex.base.httpserver.ApiWrapper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

import standin.server.ApiServer;

/** Account screen: a signed-in user sees the account the stand-in API keeps and changes the password there. */
@RunWith(StandInTestRunner.class)
public class ManageAccountJobTest {

    @After
    public void signOut() {
        StandInSession.signOut();
    }

    @Test
    public void signedInUserSeesTheAccountAndChangesThePassword() throws Exception {
        ApiServer.register("erin", "dragon5");
        // The result of next is not used. Only the logged-in state matters for what follows.
        next(logIn("erin", "dragon5"));

        // The labels are read only after the verify button is GONE, the last step the screen takes
        // with the account reply. Reading them earlier could find them still empty.
        ManageAccountActivity account = Robolectric.buildActivity(ManageAccountActivity.class).setup().get();
        // a confirmed e-mail hides the verify button, the last thing the screen does with the account reply
        waitFor(() -> account.findViewById(R.id.verifyButton).getVisibility() == View.GONE);
        assertEquals("erin", text(account, R.id.loginLabel));
        // This address is not set anywhere in this test.
        assertEquals("erin@mail.example", text(account, R.id.emailLabel));

        withText(account.findViewById(android.R.id.content), "Change password").performClick();
        Intent change = nextStarted(account, ChangePasswordActivity.class);
        ChangePasswordActivity form = Robolectric.buildActivity(ChangePasswordActivity.class, change).setup().get();
        ((EditText) form.findViewById(R.id.oldPasswordEdit)).setText("dragon5");
        ((EditText) form.findViewById(R.id.newPasswordEdit)).setText("phoenix9");
        ((EditText) form.findViewById(R.id.confirmNewPasswordEdit)).setText("phoenix9");
        form.findViewById(R.id.submitButton).performClick();
        // The result code can only be read once the form is finishing, so it is polled first.
        waitFor(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

        Map<String, String> params = new HashMap<>();
        params.put("usr", "erin");
        params.put("password", "phoenix9");
        // A login with the new password, phoenix9, must return code "0". The old password is not
        // tried.
        assertEquals("0", ApiWrapper.requestAction("login", params).get("code"));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
