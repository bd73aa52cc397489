/*
 * Checks GuestPlayerManager on a HostActivity run under Robolectric, with a counter recording each
 * run of the action handed to the manager. The guest flag on the shared HTTPClient decides whether
 * a ticket or chat action goes ahead or a sign-up dialog is shown in its place. For
 * checkGuestPlayer, the game count and welcome flag in UserPreference decide which dialog appears.
 * These values sit in singletons that outlive one test, so tearDown and the end of the second test
 * put them back.
 */
package com.syvavex.base.domain.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.syvavex.base.HostActivity;
import com.syvavex.base.chat.ChatActivity;
import com.syvavex.base.data.preferences.UserPreference;
import com.syvavex.base.httpserver.HTTPClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import kotlin.Unit;

/** Guests get neither chat nor tickets, are welcomed once, and must register after five games. */
@RunWith(RobolectricTestRunner.class)
public class GuestPlayerManagerTest {
    private ActivityController<HostActivity> controller;
    private HostActivity activity;
    private GuestPlayerManager manager;
    /**
     * JUnit makes a new instance for each test, so this count starts at zero every time.
     */
    private int callbacks;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so the manager can show
        // dialogs on it.
        controller = Robolectric.buildActivity(HostActivity.class).setup();
        activity = controller.get();
        manager = new GuestPlayerManager(activity);
    }

    @After
    public void tearDown() {
        // The guest flag is held by the HTTPClient singleton; clearing it keeps a failed test from
        // leaving later tests running as a guest.
        controller.pause().stop().destroy();
        HTTPClient.getInstance().setGuestPlayer(false);
    }

    /**
     * Returns Unit so that this::callback fits the Kotlin function type the manager's methods
     * take.
     */
    private Unit callback() {
        callbacks++;
        return Unit.INSTANCE;
    }

    @Test
    public void guestsAreShownTheSignUpPromptInsteadOfChatOrTickets() {
        HTTPClient.getInstance().setGuestPlayer(true);
        // Neither call may run the callback or start a screen; the latest dialog that is still
        // showing is the sign-up prompt.
        manager.launchCheckGuestAndBlockAction(0, GuestPlayerManager.TICKET, this::callback);
        manager.launchCheckGuestAndBlockAction(-1, GuestPlayerManager.CHAT, this::callback);
        assertEquals(0, callbacks);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        HTTPClient.getInstance().setGuestPlayer(false);
        // For a non-guest, TICKET runs the callback directly, while CHAT starts ChatActivity with
        // the table id and leaves the count at 1.
        manager.launchCheckGuestAndBlockAction(0, GuestPlayerManager.TICKET, this::callback);
        assertEquals(1, callbacks);
        manager.launchCheckGuestAndBlockAction(-1, GuestPlayerManager.CHAT, this::callback);
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // getIntExtra is given a default of 0, so an intent without the table id would fail this
        // check rather than pass as -1.
        assertEquals(-1, chat.getIntExtra("intent_extra_table_id", 0));
    }

    @Test
    public void guestsAreWelcomedOnceAndMustRegisterAfterFiveGames() {
        HTTPClient.getInstance().setGuestPlayer(true);
        UserPreference prefs = UserPreference.Companion.getInstance();
        // A count of 4 is one below the limit of five, so the first two checks must show the
        // welcome dialog and not the register dialog.
        prefs.setGuestGameCount(4);
        prefs.setIsNeedShowWelcomeGuestDialog(true);

        manager.checkGuestPlayer(this::callback);
        Dialog welcome = ShadowDialog.getLatestDialog();
        assertFalse(prefs.getIsNeedShowWelcomeGuestDialog());
        manager.checkGuestPlayer(this::callback);
        // With the welcome flag already cleared, the second check shows no new dialog, so the
        // latest dialog is still the same instance.
        assertSame(welcome, ShadowDialog.getLatestDialog());

        prefs.setGuestGameCount(5);
        manager.checkGuestPlayer(this::callback);
        AlertDialog register = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(welcome, register);
        register.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the click, so the callback has run before
        // the count is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, callbacks);
        // The game count lives in the UserPreference singleton; putting it back to 0 keeps later
        // tests from starting at the limit.
        prefs.setGuestGameCount(0);
    }
}
