package com.syvavex.base.manageaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;
import com.syvavex.base.StandInTestRunner;
import com.syvavex.base.authorization.activities.LoginActivity;
import com.syvavex.base.httpserver.ApiWrapper;
import com.syvavex.base.httpserver.HTTPClient;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.server.ApiServer;

/** Account screen: a signed-in user sees the account the stand-in API keeps and changes the password there. */
@RunWith(StandInTestRunner.class)
public class ManageAccountJobTest {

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
    public void signedInUserSeesTheAccountAndChangesThePassword() throws Exception {
        ApiServer.register("erin", "dragon5");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.loginEdit)).setText("erin");
        ((EditText) login.findViewById(R.id.passwdEdit)).setText("dragon5");
        login.findViewById(R.id.loginButton).performClick();
        next(login);

        ManageAccountActivity account = Robolectric.buildActivity(ManageAccountActivity.class).setup().get();
        // a confirmed e-mail hides the verify button, the last thing the screen does with the account reply
        waitFor(() -> account.findViewById(R.id.verifyButton).getVisibility() == View.GONE);
        assertEquals("erin", text(account, R.id.loginLabel));
        assertEquals("erin@mail.example", text(account, R.id.emailLabel));

        withText(account.findViewById(android.R.id.content), "Change password").performClick();
        Intent change = next(account);
        assertEquals(ChangePasswordActivity.class.getName(), change.getComponent().getClassName());
        ChangePasswordActivity form = Robolectric.buildActivity(ChangePasswordActivity.class, change).setup().get();
        ((EditText) form.findViewById(R.id.oldPasswordEdit)).setText("dragon5");
        ((EditText) form.findViewById(R.id.newPasswordEdit)).setText("phoenix9");
        ((EditText) form.findViewById(R.id.confirmNewPasswordEdit)).setText("phoenix9");
        form.findViewById(R.id.submitButton).performClick();
        waitFor(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

        Map<String, String> params = new HashMap<>();
        params.put("usr", "erin");
        params.put("password", "phoenix9");
        assertEquals("0", ApiWrapper.requestAction("login", params).get("code"));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static View withText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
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
