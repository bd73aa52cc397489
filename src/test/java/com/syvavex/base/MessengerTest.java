/*
 * Robolectric tests of Messenger's app-wide queue. Messages posted while no activity is current
 * are held; once a HostActivity is set up, they show as alert dialogs one at a time. The next
 * dialog appears only after the shown one is dismissed and the main looper runs. Since Messenger
 * is a singleton, each test first resets its queue and alert flag through reflection.
 */
package com.syvavex.base;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.Queue;

/** Server and game messages wait while the app is in the background and then come one dialog at a time. */
@RunWith(RobolectricTestRunner.class)
public class MessengerTest {
    private ActivityController<HostActivity> controller;

    /** The queue is app-wide: start from an empty one with no alert showing. */
    @Before
    public void emptyQueue() throws Exception {
        // Clearing the current activity means messages posted before setup are held rather than
        // shown at once.
        BaseActivity.currentActivity = null;
        Field queue = Messenger.class.getDeclaredField("delayedMessages");
        queue.setAccessible(true);
        ((Queue<?>) queue.get(Messenger.getInstance())).clear();
        Field active = Messenger.class.getDeclaredField("previousAlertActive");
        active.setAccessible(true);
        active.setBoolean(Messenger.getInstance(), false);
    }

    @After
    public void tearDown() {
        // Takes the activity through to destroy, so the next test starts without it.
        if (controller != null) controller.pause().stop().destroy();
    }

    private static String latestTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getTitle().toString();
    }

    @Test
    public void theLastFourWaitAndShowInOrderOneAtATime() {
        for (int i = 1; i <= 5; i++) {
            Messenger.getInstance().postMessage("m" + i, "text");
        }
        controller = Robolectric.buildActivity(HostActivity.class).setup();
        // Of m1 to m5 posted while held, m2 shows first. Only the last four are kept, and m1 is
        // never shown.
        assertEquals("m2", latestTitle());

        Messenger.getInstance().postMessage("m6", "text");
        // m6 arrives while m2 is showing, so it waits behind m5 rather than replacing the dialog.
        assertEquals("m2", latestTitle());

        for (String next : new String[] {"m3", "m4", "m5", "m6"}) {
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
            // The next dialog comes only once the main looper runs the work queued by the
            // dismissal.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(next, latestTitle());
        }
    }

    @Test
    public void aGameMessageWaitsForAGameScreen() {
        Messenger.getInstance().postMessage(new Messenger.TicketWinMessage("win", "text", null));
        Messenger.getInstance().postMessage("m1", "text");
        controller = Robolectric.buildActivity(HostActivity.class).setup();
        // The ticket-win message is not shown on HostActivity, which is not a game screen, so the
        // plain message posted after it is the one shown.
        assertEquals("m1", latestTitle());
    }
}
