package com.syvavex.base.authorization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.model.TableOptions;
import com.zalrilin.redmahjonggc.model.MahjongTableOptions;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.server.ApiServer;
import standin.server.GameServer;

/** Sign-in: the login form against the stand-in servers (stubs/server) up to the main hall and its tables. */
@RunWith(StandInTestRunner.class)
public class LoginJobTest {

    @BeforeClass
    public static void startServers() throws Exception {
        ApiServer.start();
    }

    /** Signs out as the main hall's logout does, so no later test finds this session. */
    @After
    public void signOut() {
        BaseApplication.getInstance().getConnectManager().getTcpClient().logout();
        HTTPClient.getInstance().setSession(null);
        HTTPClient.getInstance().setUser(null);
    }

    @Test
    public void userSignsInAndSeesTheMainHallTables() throws Exception {
        ApiServer.register("alice", "tiles88");
        MahjongTableOptions options = new MahjongTableOptions(new TableOptions.Builder().create());
        options.gameTableOptions.setGameType("hong_kong_mahjong");
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        options.writeToStream(new DataOutputStream(block));
        GameServer.openTable("bob", block.toByteArray());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.loginEdit)).setText("alice");
        ((EditText) login.findViewById(R.id.passwdEdit)).setText("tiles88");
        login.findViewById(R.id.loginButton).performClick();

        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(login).getNextStartedActivity()) != null);
        assertEquals(MainHallActivity.class.getName(), started[0].getComponent().getClassName());
        MainHallActivity hall = Robolectric.buildActivity(MainHallActivity.class, started[0]).setup().get();

        View tables = hall.findViewById(R.id.listView);
        waitFor(() -> shows(tables, "bob"));
        assertEquals("alice", ((TextView) hall.findViewById(R.id.userNameLabel)).getText().toString());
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

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
