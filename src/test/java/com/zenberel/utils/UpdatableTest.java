/*
 * Drives an Updatable subclass whose update result is fixed in advance and records what its
 * listener hears. runUpdate() registers the listener, starts the update and polls while idling the
 * main looper, so callbacks posted to the main thread reach the events list before any assertion
 * runs. A successful update leaves a cache that survives Java serialization; a failed one leaves
 * none and still blocks an immediate retry.
 */
package com.zenberel.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The update cycle GameConfig rests on: listeners told on the main thread, retries throttled, the cache kept through a save. */
@RunWith(RobolectricTestRunner.class)
public class UpdatableTest {

    static class Config extends Updatable {
        int result;
        /**
         * 3,600,000 between updates, so a fresh success is not due again within a test; tests set
         * 0 to make a retry due at once.
         */
        long period = 60 * 60 * 1000;

        Config(int result) {
            this.result = result;
        }

        @Override
        protected long getTimeBetweenUpdates() {
            return period;
        }

        @Override
        protected int performUpdate() {
            // Returned as the update's result: ERROR_NOT_SET leads to the complete event and 0 to
            // the failed one, as the tests below check.
            return result;
        }
    }

    private final List<String> events = new ArrayList<>();
    private final Updatable.OnUpdateListener listener = new Updatable.OnUpdateListener() {
        @Override public void onUpdateStrated(Updatable u) { events.add("started"); }
        @Override public void onUpdateComplete(Updatable u) { events.add("complete"); }
        @Override public void onUpdateFailed(Updatable u, int errorCode) { events.add("failed " + errorCode); }
    };

    private void runUpdate(Config config) throws InterruptedException {
        config.addOnUpdateListener(listener);
        config.update();
        // Checked right after update(): no update is due while one is in progress.
        assertFalse("no second update while one runs", config.needsUpdate());
        // At most 200 rounds of 10 ms each, about two seconds, and each round idles the main
        // looper so posted callbacks run.
        for (int i = 0; i < 200 && config.isUpdateInProgress(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(config.isUpdateInProgress());
    }

    @Test
    public void aSuccessfulUpdateIsCachedAndSurvivesASave() throws InterruptedException {
        Config config = new Config(Updatable.ERROR_NOT_SET);
        assertTrue(config.needsUpdate());
        runUpdate(config);
        assertEquals(List.of("started", "complete"), events);
        assertTrue(config.hasCache());
        assertFalse(config.needsUpdate());

        // runUpdate registers the listener on the restored copy before its update runs.
        Config restored = Serializer.deserialize(Serializer.serialize(config));
        assertTrue(restored.hasCache());
        restored.period = 0;
        assertTrue("a restored copy may retry at once", restored.needsUpdate());
        events.clear();
        runUpdate(restored);
        assertEquals("the restored copy tells its listeners", List.of("started", "complete"), events);
    }

    @Test
    public void aFailedUpdateLeavesNoCacheAndWaitsBeforeTheNextTry() throws InterruptedException {
        Config config = new Config(0);
        // Period 0 would make a retry due at once, so needsUpdate being false at the end shows
        // that the failure itself delays the next try.
        config.period = 0;
        runUpdate(config);
        assertEquals(List.of("started", "failed 0"), events);
        assertFalse(config.hasCache());
        assertEquals(0, config.getLastError());
        assertFalse(config.needsUpdate());
    }
}
