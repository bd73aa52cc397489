package com.syvavex.base.authorization.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;
import com.syvavex.base.StandInTestRunner;
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.mainhall.MainHallActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.server.ApiServer;

/** Sign-up: "New player" on the login screen, the form sent to the stand-in API, back to login with the new account. */
@RunWith(StandInTestRunner.class)
public class RegistrationJobTest {

    @BeforeClass
    public static void startServers() throws Exception {
        ApiServer.start();
    }

    @After
    public void signOut() {
        BaseApplication.getInstance().getConnectManager().getTcpClient().logout();
        HTTPClient.getInstance().setSession(null);
        HTTPClient.getInstance().setUser(null);
    }

    @Test
    public void newPlayerSignsUpAndThenSignsIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.newPlayerButton).performClick();
        Intent signup = next(login);
        assertEquals(RegitrationActivity.class.getName(), signup.getComponent().getClassName());

        RegitrationActivity form = Robolectric.buildActivity(RegitrationActivity.class, signup).setup().get();
        fill(form, R.id.username, "dora");
        fill(form, R.id.passwd, "bamboo7");
        fill(form, R.id.confirm_passwd, "bamboo7");
        fill(form, R.id.emailBlock, "dora@mail.example");
        form.findViewById(R.id.signupButton).performClick();

        AlertDialog[] done = new AlertDialog[1];
        waitFor(() -> (done[0] = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog()) != null
                && form.getString(R.string.signup_success_title).equals(shadowOf(done[0]).getTitle().toString()));
        done[0].getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent back = next(form);
        assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());

        LoginActivity again = Robolectric.buildActivity(LoginActivity.class, back).setup().get();
        assertEquals("dora", ((EditText) again.findViewById(R.id.loginEdit)).getText().toString());
        fill(again, R.id.passwdEdit, "bamboo7");
        again.findViewById(R.id.loginButton).performClick();
        assertEquals(MainHallActivity.class.getName(), next(again).getComponent().getClassName());
        assertEquals("dora", HTTPClient.getInstance().getUser());
    }

    private static void fill(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static Intent next(Activity activity) throws InterruptedException {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Runs the main looper and lets the network threads work, until the condition holds (at most ~10 s). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        boolean met = condition.getAsBoolean();
        for (int i = 0; i < 400 && !met; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
            met = condition.getAsBoolean();
        }
        assertTrue(met);
    }
}
