/*
 * Drives the username and password form against ApiServer and GameServer and follows it into the
 * main hall. First an account is registered, and a table is opened whose options are written as a
 * byte block. Then the form is filled and submitted, and the hall is built from the intent the
 * login screen started. The test waits for the host's row in the table list and checks the
 * signed-in name. ApiServer starts once for the class; the session is signed out after each test.
 */
package com.syvavex.base.authorization;

import static com.syvavex.base.StandInSession.nextStarted;
import static com.syvavex.base.StandInSession.waitFor;
import static com.syvavex.base.StandInSession.withText;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.StandInSession;
import com.syvavex.base.StandInTestRunner;
import com.syvavex.base.authorization.activities.LoginActivity;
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

import standin.server.ApiServer;
import standin.server.GameServer;

/** Sign-in: the login form against the stand-in servers (stubs/server) up to the main hall and its tables. */
@RunWith(StandInTestRunner.class)
public class LoginJobTest {

    @BeforeClass
    public static void startServers() throws Exception {
        // Starts ApiServer once, before any test, because the account must be registered before
        // the form is submitted.
        ApiServer.start();
    }

    /** Signs out as the main hall's logout does, so no later test finds this session. */
    @After
    public void signOut() {
        StandInSession.signOut();
    }

    @Test
    public void userSignsInAndSeesTheMainHallTables() throws Exception {
        ApiServer.register("alice", "tiles88");
        // Table options come from a default TableOptions built by the Builder and wrapped in
        // MahjongTableOptions.
        MahjongTableOptions options = new MahjongTableOptions(new TableOptions.Builder().create());
        // The game type is set before serializing, so it is part of the block the server gets.
        options.gameTableOptions.setGameType("hong_kong_mahjong");
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        options.writeToStream(new DataOutputStream(block));
        // GameServer gets the host name and the raw serialized bytes, so the hall's table list
        // should come to show a row for "bob".
        GameServer.openTable("bob", block.toByteArray());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.loginEdit)).setText("alice");
        ((EditText) login.findViewById(R.id.passwdEdit)).setText("tiles88");
        login.findViewById(R.id.loginButton).performClick();

        // A successful login starts the main hall; nextStarted fails the test if that intent is
        // not found.
        Intent started = nextStarted(login, MainHallActivity.class);
        MainHallActivity hall = Robolectric.buildActivity(MainHallActivity.class, started).setup().get();

        View tables = hall.findViewById(R.id.listView);
        // The list fills asynchronously, and withText returns null until some view under the list
        // shows "bob".
        waitFor(() -> withText(tables, "bob") != null);
        // The label shows the login name typed into the form.
        assertEquals("alice", ((TextView) hall.findViewById(R.id.userNameLabel)).getText().toString());
    }
}
