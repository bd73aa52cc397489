package com.syvavex.base.chat;

import static com.syvavex.base.StandInSession.nextStarted;
import static com.syvavex.base.StandInSession.shows;
import static com.syvavex.base.StandInSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.syvavex.base.R;
import com.syvavex.base.SocketPlayer;
import com.syvavex.base.StandInSession;
import com.syvavex.base.StandInTestRunner;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.model.Player;
import com.zalrilin.redmahjonggc.game.GameActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * A player picked in the lobby chat: a line to that player reaches that player only, and the user, at a table, invites
 * the picked player, whose accepting fills the table (the status line then says the game has not started yet).
 */
@RunWith(StandInTestRunner.class)
public class PickedPlayerJobTest {

    @After
    public void signOut() {
        StandInSession.signOut();
    }

    @Test
    public void userSendsAPrivateLineAndInvitesThePickedPlayerToHisTable() throws Exception {
        // Bob takes a seat at the table; erin stays in the lobby and is the player who gets
        // picked.
        SocketPlayer bob = new SocketPlayer("bob");
        SocketPlayer erin = new SocketPlayer("erin");
        GameActivity game = StandInSession.sitDown("tess", "alice", "tiles88");
        int tid = game.getState().getTable().getTid();
        // Opcode 2 is the join request (table id, mode); mode 0 takes a seat.
        bob.send(2, (short) tid, (byte) 0);
        // the lobby chat, from the main hall's mini-chat
        View miniChat = MainHallActivity.getInstance().findViewById(R.id.miniChatView);
        // A tap on the mini-chat opens the chat screen.
        long now = SystemClock.uptimeMillis();
        miniChat.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        miniChat.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                nextStarted(MainHallActivity.getInstance(), ChatActivity.class)).setup().get();

        ListView players = chat.findViewById(R.id.mainBody);
        // The player list fills in from the server, so wait until erin is in it.
        waitFor(() -> rowOf(players, "erin") >= 0);
        int erinRow = rowOf(players, "erin");
        // Clicks erin's row with the view the adapter makes for it; the position and id are both
        // the row.
        players.performItemClick(players.getAdapter().getView(erinRow, null, players), erinRow, erinRow);
        ((EditText) chat.findViewById(R.id.messageText)).setText("meet me at my table");
        chat.findViewById(R.id.sendMessageButton).performClick();
        View lines = chat.findViewById(R.id.messageListView);
        // Opcode 6 is a chat line; erin must receive it and the user's own chat must show it.
        waitFor(() -> erin.got(6, "meet me at my table") && shows(lines, "meet me at my table"));

        // three of four seats taken: the invitation goes to the user's own table, and erin's accepting fills it
        assertEquals("Invite a player or wait for opponents.", game.getState().getStatusMessage());
        // The invite button shows once a player is picked.
        assertEquals(View.VISIBLE, chat.findViewById(R.id.inviteButton).getVisibility());
        chat.findViewById(R.id.inviteButton).performClick();
        // Erin's last type-23 packet carries this table's id at byte offset 2.
        waitFor(() -> erin.last(23) != null && erin.last(23).getShort(2) == tid);
        // Mode 2 on the join request accepts the invitation, taking the last seat.
        erin.send(2, (short) tid, (byte) 2);
        waitFor(() -> "The game has not started yet.".equals(game.getState().getStatusMessage()));
        // Checked last, so the line has had every chance to reach bob.
        assertFalse(bob.got(6, "meet me at my table"));
    }

    /** The row of the chat's player list that holds the named player, or -1. */
    private static int rowOf(ListView players, String name) {
        for (int i = 0; i < players.getCount(); i++) {
            Object player = players.getItemAtPosition(i);
            if (player instanceof Player && ((Player) player).getName().equals(name)) return i;
        }
        return -1;
    }
}
