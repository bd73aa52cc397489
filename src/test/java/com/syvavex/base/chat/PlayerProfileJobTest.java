/*
 * Opens dora's profile from eli's main hall player list, checks her name and starting rating, and
 * ticks Mute. The profile is then built a second time from the same intent, and the box must come
 * up checked, so the mute outlives the first activity instance. Dora gets onto the list by opening
 * a table before eli signs in.
 */
package com.syvavex.base.chat;

import static com.syvavex.base.StandInSession.nextStarted;
import static com.syvavex.base.StandInSession.shows;
import static com.syvavex.base.StandInSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.StandInSession;
import com.syvavex.base.StandInTestRunner;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TableOptions;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** A player's profile from the main hall's player list: it shows the player, and Mute keeps them muted. */
@RunWith(StandInTestRunner.class)
public class PlayerProfileJobTest {

    @After
    public void signOut() {
        StandInSession.signOut();
    }

    @Test
    public void profileShowsThePlayerAndMuteMarksThemMuted() throws Exception {
        StandInSession.openTable("dora", new TableOptions.Builder().create());
        MainHallActivity hall = StandInSession.signIn("eli", "reed19");
        ListView list = hall.findViewById(R.id.listView);
        waitFor(() -> shows(list, "dora"));
        // Walks the list to dora's row; the loop has no end check and relies on the waitFor above
        // having found her.
        int row = 0;
        while (!(list.getItemAtPosition(row) instanceof Player && "dora".equals(((Player) list.getItemAtPosition(row)).getName()))) row++;
        // getChildAt counts only visible children, so the first visible position is subtracted;
        // row 5 with first visible row 2 gives child 3.
        list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, 0);
        Intent profile = nextStarted(hall, ChatPlayerInfoActivity.class);

        ChatPlayerInfoActivity info = Robolectric.buildActivity(ChatPlayerInfoActivity.class, profile).setup().get();
        assertEquals("dora", ((TextView) info.findViewById(R.id.playerName)).getText().toString());
        // A player with no games is expected at 1500.
        assertEquals("1500", ((TextView) info.findViewById(R.id.playerRating)).getText().toString());
        CheckBox mute = info.findViewById(R.id.muteCheckbox);
        assertFalse(mute.isChecked());
        mute.performClick();

        // A new instance from the same intent: its checkbox state must come from something kept
        // outside the first instance.
        info = Robolectric.buildActivity(ChatPlayerInfoActivity.class, profile).setup().get();
        assertTrue(((CheckBox) info.findViewById(R.id.muteCheckbox)).isChecked());
    }
}
