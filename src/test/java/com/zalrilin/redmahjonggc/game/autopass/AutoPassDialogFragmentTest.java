/*
 * Hosts AutoPassDialogFragment in a test activity that implements the fragment's listener and
 * keeps the last list it received. The fragment is made from a game type and two choices, with
 * only skip-pong checked, and shown. Its adapter then holds copies with the same values, not the
 * caller's objects. A row bound to position 1 shows the riichi text with its box checked, and
 * tapping the text clears both the box and the copy. On dismiss, the listener receives the
 * adapter's list, while the caller's skip-pong stays checked.
 */
package com.zalrilin.redmahjonggc.game.autopass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.syvavex.base.HostActivity;
import com.zalrilin.redmahjonggc.Mahjong;
import com.zalrilin.redmahjonggc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

/** The auto-pass dialog edits a copy of the table's choices and hands it back when it closes. */
@RunWith(RobolectricTestRunner.class)
public class AutoPassDialogFragmentTest {

    /**
     * Implementing the listener is what lets the fragment hand its choices back to the activity it
     * is shown in.
     */
    public static class Host extends HostActivity implements AutoPassDialogFragment.AutopassDialogInteractionListener {
        /**
         * Stays null until the fragment calls back on dismiss.
         */
        List<AutoPassAdapter.CheckableAutopass> updated;

        @Override
        public void onAutopassOptionsUpdated(List<AutoPassAdapter.CheckableAutopass> listAutoPass) {
            updated = listAutoPass;
        }
    }

    @Test
    public void choicesTravelAsACopyAndComeBackOnDismiss() {
        AutoPassAdapter.CheckableAutopass all = new AutoPassAdapter.CheckableAutopass(Mahjong.AutoPass.SKIP_ALL);
        AutoPassAdapter.CheckableAutopass pong = new AutoPassAdapter.CheckableAutopass(Mahjong.AutoPass.SKIP_PONG);
        pong.setChecked(true);
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        Host host = controller.get();
        AutoPassDialogFragment fragment = AutoPassDialogFragment.newInstance(Mahjong.GameType.RIICHI_MAHJONG, Arrays.asList(all, pong));
        fragment.show(host.getFragmentManager(), "autopass");
        // Running pending transactions creates the fragment's view, so recyclerView and its
        // adapter exist before the test reads them.
        host.getFragmentManager().executePendingTransactions();

        AutoPassAdapter adapter = (AutoPassAdapter) fragment.recyclerView.getAdapter();
        List<AutoPassAdapter.CheckableAutopass> copy = adapter.getListAutoPass();
        // A different object with the same choice and checked state shows the adapter works on
        // copies.
        assertNotSame(pong, copy.get(1));
        assertEquals(Mahjong.AutoPass.SKIP_PONG, copy.get(1).getAutoPass());
        assertTrue(copy.get(1).isChecked());
        assertFalse(copy.get(0).isChecked());

        // The row is created and bound by hand, so its views can be read without laying out the
        // list.
        AutoPassAdapter.ViewHolder row = adapter.onCreateViewHolder(fragment.recyclerView, 0);
        adapter.onBindViewHolder(row, 1);
        // With the riichi game type, the skip-pong row uses the riichi-specific string.
        assertEquals(host.getString(R.string.autopass_skip_pong_riichi), row.autoPassText.getText().toString());
        assertTrue(row.autoPassCheckbox.isChecked());
        // Tapping the text, not the checkbox, toggles the choice, and the change goes to the copy
        // in the adapter.
        row.autoPassText.performClick();
        assertFalse(row.autoPassCheckbox.isChecked());
        assertFalse(copy.get(1).isChecked());

        fragment.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // The list the host receives equals the adapter's copy, including the cleared skip-pong.
        assertEquals(copy, host.updated);
        assertTrue("the caller's list changes only through the listener", pong.isChecked());
        // The activity is paused, stopped and destroyed explicitly, so the test ends without a
        // live activity.
        controller.pause().stop().destroy();
    }
}
