package com.syvavex.base.ladder.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

/** The "starts in" countdown of ladder tourneys. */
@RunWith(RobolectricTestRunner.class)
public class TimerTest {

    private static String startsIn(long seconds) {
        long now = System.currentTimeMillis();
        // half a second of slack, so the seconds counted from the clock again stay the same
        return new Timer().getTime(new Date(now + seconds * 1000 + 500), new Date(now));
    }

    @Test
    public void countdownShowsDaysOrPaddedHoursMinutesSeconds() {
        // 3725 s is 1 h, 2 min and 5 s. Minutes and seconds get two digits and hours none; with
        // zero hours the hours part drops out, as 270 s shows.
        assertEquals("1hr:02min:05", startsIn(3725));
        assertEquals("2hrs:00min:09", startsIn(7209));
        assertEquals("04min:30", startsIn(270));
        // From a day up, only whole days show: 29 h reads "1 day". Once the start has passed, it
        // reads Finish.
        assertEquals("1 day", startsIn(29 * 3600));
        assertEquals("3 days", startsIn(3 * 86400 + 10));
        assertEquals("Finish", startsIn(-5));
    }
}
