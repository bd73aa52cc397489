package com.syvavex.base.chat;

import static com.syvavex.base.StandInSession.nextStarted;
import static com.syvavex.base.StandInSession.shows;
import static com.syvavex.base.StandInSession.waitFor;
import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.SocketPlayer;
import com.syvavex.base.StandInSession;
import com.syvavex.base.StandInTestRunner;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.model.Player;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import standin.server.ApiServer;

/**
 * A player's profile from the hall's player list shows what the server keeps, asked afresh at each opening: the
 * statistics (here one game, won by resignation), the rating that game moved and the country of the player's
 * registration.
 */
@RunWith(StandInTestRunner.class)
public class PlayerInfoJobTest {

    @After
    public void signOut() {
        StandInSession.signOut();
    }

    @Test
    public void userSeesAPlayersStatistics() throws Exception {
        SocketPlayer bob = new SocketPlayer("bob");
        // The country code given at registration appears in the profile as a country name.
        ApiServer.completeRegistration("bob", "Bob", "Hale", "CA");
        // Bob's table is where the game below is played.
        int tid = bob.openTable();
        MainHallActivity hall = StandInSession.signIn("alice", "tiles88");
        ListView list = hall.findViewById(R.id.listView);
        waitFor(() -> shows(list, "bob"));
        ChatPlayerInfoActivity info = openProfile(hall, list, "bob");
        // Before any game the profile shows no games played.
        waitFor(() -> shows(info.findViewById(R.id.playerStats), "Games: 0"));
        // Closed so that the next opening is a new activity that asks the server again.
        info.finish();

        // Opcode 4 is a play command: command byte, then player id and table id.
        bob.send(4, (byte) 9, (short) bob.pid, (short) tid);
        // Waits for bob's type-7 packet before erin arrives.
        waitFor(() -> bob.last(7) != null);
        SocketPlayer erin = new SocketPlayer("erin");
        erin.send(2, (short) tid, (byte) 0);
        erin.send(4, (byte) 9, (short) erin.pid, (short) tid);
        // Command 1 is RESIGN, the same command sendPlay sends, so bob wins by erin's resignation.
        erin.send(4, (byte) 1, (short) erin.pid, (short) tid);
        // Bob's type-15 packet marks the end of the game.
        waitFor(() -> bob.last(15) != null);

        // the profile opened again asks afresh: the game just played counts
        ChatPlayerInfoActivity again = openProfile(hall, list, "bob");
        waitFor(() -> shows(again.findViewById(R.id.playerStats), "Games: 1, won: 1, lost: 0"));
        // both started at 1500: bob's win moved his rating by half of 32
        assertEquals("1516", ((TextView) again.findViewById(R.id.playerRating)).getText().toString());
        assertEquals("Canada", ((TextView) again.findViewById(R.id.playerCountry)).getText().toString());
    }

    private static ChatPlayerInfoActivity openProfile(MainHallActivity hall, ListView list, String name)
            throws Exception {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // The item's view here is the list itself; only the row index matters.
            if (item instanceof Player && ((Player) item).getName().equals(name)) list.performItemClick(list, i, i);
        }
        // The profile is built from the intent the hall started on the click.
        return Robolectric.buildActivity(ChatPlayerInfoActivity.class,
                nextStarted(hall, ChatPlayerInfoActivity.class)).setup().get();
    }
}
