package com.syvavex.base;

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

import com.syvavex.base.authorization.activities.LoginActivity;
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.model.TableOptions;
import com.zalrilin.redmahjonggc.game.GameActivity;
import com.zalrilin.redmahjonggc.model.MahjongTableOptions;

import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.server.ApiServer;
import standin.server.GameServer;

/** Steps the job tests share: signing in through the login form against the stand-in servers, waiting, looking at views. */
public final class StandInSession {

    private StandInSession() {
    }

    /** Opens an account, signs in with it as a user does and returns the main hall once the user is in the game room. */
    public static MainHallActivity signIn(String name, String password) throws Exception {
        ApiServer.register(name, password);
        // The hall is built from the very intent the login screen sent, so that intent's extras
        // reach it.
        Intent hall = nextStarted(logIn(name, password), MainHallActivity.class);
        // setup() takes the hall through create, start and resume.
        MainHallActivity activity = Robolectric.buildActivity(MainHallActivity.class, hall).setup().get();
        // in the room once the game server has announced the user
        waitFor(() -> BaseApplication.getInstance().getConnectManager().getTcpClient().getDataProvider().getCurrentPlayer() != null);
        return activity;
    }

    /** Starts the stand-in servers and sends the login form filled in with the given account; returns the login screen. */
    public static LoginActivity logIn(String name, String password) throws Exception {
        ApiServer.start();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.loginEdit)).setText(name);
        ((EditText) login.findViewById(R.id.passwdEdit)).setText(password);
        // This only sends the form; the answer comes later, so callers wait for it with waitFor or
        // next.
        login.findViewById(R.id.loginButton).performClick();
        return login;
    }

    /** Signs out as the main hall's logout does. */
    public static void signOut() {
        // Closes the game connection, then clears the HTTP session and user, so the next test
        // starts signed out.
        BaseApplication.getInstance().getConnectManager().getTcpClient().logout();
        HTTPClient.getInstance().setSession(null);
        HTTPClient.getInstance().setUser(null);
    }

    /** Waits for the next activity started (by any screen) and checks it is of the given class. */
    public static Intent nextStarted(Activity from, Class<?> expected) throws InterruptedException {
        // getNextStartedActivity takes the intent off the list, so each started activity is seen
        // once only.
        Intent started = next(from);
        // An intent with no component fails here with a NullPointerException and not an assertion.
        assertEquals(expected.getName(), started.getComponent().getClassName());
        return started;
    }

    /** Waits for the next activity started (by any screen). */
    public static Intent next(Activity from) throws InterruptedException {
        // A one-element array, because the lambda cannot assign a local variable.
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Runs the main looper and lets the network threads work, until the condition holds (at most ~10 s). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checked once before any idling, so a condition that already holds returns at once
        // without advancing the clock.
        boolean met = condition.getAsBoolean();
        for (int i = 0; i < 400 && !met; i++) {
            // Advances the main looper's clock 50 ms and runs what falls due. The sleep gives the
            // real socket and HTTP threads time. 400 rounds give about 10 s of sleep and 20 s of
            // looper time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
            met = condition.getAsBoolean();
        }
        // Fails the test if the limit passes and the condition is still false.
        assertTrue(met);
    }

    /** Whether the view or one of its descendants is a text view whose text contains the given text. */
    public static boolean shows(View view, String text) {
        // Matches on contains, and buttons are text views too.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        // Depth first; the first match found ends the search.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** The view or descendant that is a text view with exactly the given text, or null. */
    public static View withText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        // Depth first, so with several matches the first in child order is returned.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A player in the room opens a Hong Kong mahjong table with the given options and sits at it. */
    public static void openTable(String owner, TableOptions base) throws IOException {
        MahjongTableOptions options = new MahjongTableOptions(base);
        options.gameTableOptions.setGameType("hong_kong_mahjong");
        options.gameTableOptions.setUseFlowers(true); // as the create-table screen sets it
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        options.writeToStream(new DataOutputStream(block));
        GameServer.openTable(owner, block.toByteArray());
    }

    /** Opens a table for the owner, then signs in and sits at it (playAt); returns the game screen. */
    public static GameActivity sitDown(String owner, String name, String password) throws Exception {
        // Default options from the builder.
        openTable(owner, new TableOptions.Builder().create());
        return playAt(owner, name, password);
    }

    /** Signs in and sits, with the hall's play button, at the owner's table; returns the game screen. */
    public static GameActivity playAt(String owner, String name, String password) throws Exception {
        // signIn registers the name first, so each call needs an account name of its own.
        MainHallActivity hall = signIn(name, password);
        View tables = hall.findViewById(R.id.listView);
        // The owner's table is listed once a row shows the owner's name.
        waitFor(() -> shows(tables, owner));
        // The first play button under the list is clicked, so the owner's table must be the first
        // row.
        tables.findViewById(R.id.play_button).performClick();
        // Built from the intent the hall sent, so the table chosen reaches the game screen.
        return Robolectric.buildActivity(GameActivity.class, nextStarted(hall, GameActivity.class)).setup().get();
    }
}
