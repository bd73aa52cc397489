/*
 * Starts ApiServer, registers nora as Nora Vale, signs in, and opens the Contact us form from the
 * hall menu, building ContactUsActivity from the Intent the hall started. The test waits for the
 * name to be filled in and checks the e-mail. It then picks a topic, enters a comment and submits.
 * Last, it polls until the latest dialog's message equals R.string.contact_us_submitted.
 */
package com.syvavex.base.support;

import static com.syvavex.base.StandInSession.nextStarted;
import static com.syvavex.base.StandInSession.signIn;
import static com.syvavex.base.StandInSession.waitFor;
import static com.syvavex.base.StandInSession.withText;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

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

/** Contact us from the hall menu: the form comes with the account's name and e-mail, and a ticket on a topic is sent. */
@RunWith(StandInTestRunner.class)
public class ContactUsJobTest {

    @After
    public void signOut() {
        StandInSession.signOut();
    }

    @Test
    public void ticketIsSentWithTheAccountsNameAndEmail() throws Exception {
        ApiServer.start();
        ApiServer.register("nora", "aspen3");
        ApiServer.completeRegistration("nora", "Nora", "Vale");
        MainHallActivity hall = signIn("nora", "aspen3");
        hall.findViewById(R.id.menuButton).performClick();
        withText(hall.getWindow().getDecorView(), "Contact us").performClick();
        ContactUsActivity form = Robolectric.buildActivity(ContactUsActivity.class,
                nextStarted(hall, ContactUsActivity.class)).setup().get();
        // The e-mail is checked only after the name has appeared.
        waitFor(() -> text(form, R.id.nameEdit).equals("Nora Vale"));
        assertEquals("nora@mail.example", text(form, R.id.emailEdit));

        form.findViewById(R.id.topicEdit).performClick();
        // Accepts the topic dialog as it opened, after which the field must read Account and
        // sign-in.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> text(form, R.id.topicEdit).equals("Account and sign-in"));
        ((EditText) form.findViewById(R.id.commentEdit)).setText("My avatar does not change.");
        form.findViewById(R.id.submitButton).performClick();
        waitFor(() -> form.getString(R.string.contact_us_submitted).equals(message()));
    }

    private static String text(ContactUsActivity form, int id) {
        return ((TextView) form.findViewById(id)).getText().toString();
    }

    /**
     * Returns null while no dialog exists. Equals on that null returns false, so waitFor keeps
     * polling instead of failing.
     */
    private static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }
}
