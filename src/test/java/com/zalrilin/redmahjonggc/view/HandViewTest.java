package com.zalrilin.redmahjonggc.view;

import static org.junit.Assert.assertEquals;

import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Tile combinations wrap to new rows whole; in a dialog the view may grow past the offered width. */
@RunWith(RobolectricTestRunner.class)
public class HandViewTest {
    private static final String[][] TWO_CHOWS = {{"B1", "B2", "B3"}, {"C1", "C2", "C3"}};

    /** Measured [width, height] of a new view showing the hand, offered the given width. */
    private static int[] measure(String[][] hand, int width, boolean dialog) {
        HandView view = new HandView(RuntimeEnvironment.getApplication());
        view.setDialog(dialog);
        view.setHand(hand);
        // Width is capped by AT_MOST and height is left open, so the measured height is whatever
        // the rows need.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void rowsAreCountedAsTheCombinationsWrap() {
        // Width of one three-tile combination, which a view in a dialog grows to.
        int combination = new HandView(RuntimeEnvironment.getApplication()).getCombinationWidth(3);
        // Height of one row, from a one-tile hand that fits on a single row.
        int row = measure(new String[][] {{"B1"}}, 400, false)[1];
        // two combinations and the gap between them do not fit in 300 px (at mdpi), so the second one starts a row
        assertEquals(300, measure(TWO_CHOWS, 300, false)[0]);
        assertEquals(2 * row, measure(TWO_CHOWS, 300, false)[1]);
        assertEquals(row, measure(TWO_CHOWS, 400, false)[1]);
        // codes without a tile take no room
        assertEquals(row, measure(new String[][] {{"X9", "X9", "X9", "X9", "X9"}, {"C1", "C2", "C3"}}, 300, false)[1]);

        // a combination wider than the view wraps tile by tile, as it is drawn; a missing combination takes no room
        assertEquals(3 * row, measure(new String[][] {{"B1", "B2", "B3"}}, 100, false)[1]);
        assertEquals(row, measure(new String[][] {null, {"B1"}}, 400, false)[1]);

        // Outside a dialog the view keeps to the 100 px offered; in a dialog it widens to fit a
        // whole combination.
        assertEquals(100, measure(TWO_CHOWS, 100, false)[0]);
        assertEquals(combination, measure(TWO_CHOWS, 100, true)[0]);
    }
}
