/*
 * Drives the invitation flow end to end: a second player, bob, opened through SocketPlayer, opens
 * a table and sends alice two messages, and the test steers the hall, the invitations list and its
 * choice dialog. The first invitation is declined and the test waits until bob is told; the second
 * is accepted and the game screen must start. signOut runs after each test to end the signed-in
 * session.
 */
package com.zalrilin.redmahjonggc.mainhall;

import static com.syvavex.base.StandInSession.nextStarted;
import static com.syvavex.base.StandInSession.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;
import com.syvavex.base.SocketPlayer;
import com.syvavex.base.StandInSession;
import com.syvavex.base.StandInTestRunner;
import com.syvavex.base.invites.InvitesActivity;
import com.syvavex.base.mainhall.MainHallActivity;
import com.zalrilin.redmahjonggc.game.GameActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Invitations: the hall's invitations box, a decline the inviter is told of, then an accepted invitation that seats the user. */
@RunWith(StandInTestRunner.class)
public class InviteJobTest {

    @After
    public void signOut() {
        StandInSession.signOut();
    }

    @Test
    public void userDeclinesThenAcceptsAnInvitation() throws Exception {
        SocketPlayer bob = new SocketPlayer("bob");
        // The table id bob gets back and alice's player id go into both of bob's messages.
        int tid = bob.openTable();
        MainHallActivity hall = StandInSession.signIn("alice", "tiles88");
        int alice = BaseApplication.getInstance().getConnectManager().getTcpClient().getDataProvider().getCurrentPlayer().getPid();
        // Both ids are cast and sent as shorts.
        bob.send(12, (byte) 0, (short) alice, (short) tid);
        TextView badge = hall.findViewById(R.id.invitationsCountBadge);
        // The badge reading "1" shows the client has taken in bob's message before the invitations
        // box is opened.
        waitFor(() -> badge.getText().toString().equals("1"));

        hall.findViewById(R.id.invitationsBox).performClick();
        InvitesActivity invites = Robolectric.buildActivity(InvitesActivity.class, nextStarted(hall, InvitesActivity.class))
                .setup().get();
        ListView list = listIn(invites.getWindow().getDecorView());
        // Clicking position 0 opens the choice dialog that ShadowAlertDialog hands back on the
        // next line.
        list.performItemClick(null, 0, 0);
        // Item 1 of the dialog declines; item 0, used further down, accepts.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Waits until bob's latest message with code 23 carries 3 at index 1, the point at which
        // the decline has reached the inviter.
        waitFor(() -> bob.last(23) != null && bob.last(23).get(1) == 3);

        bob.send(12, (byte) 0, (short) alice, (short) tid);
        // The list must show the new entry before position 0 is clicked again.
        waitFor(() -> list.getCount() == 1);
        list.performItemClick(null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Accepting must start GameActivity from the invitations screen, not from the hall.
        nextStarted(invites, GameActivity.class);
    }

    /**
     * Depth-first search that checks a view before its children and returns the first ListView
     * met, or null when the tree holds none.
     */
    private static ListView listIn(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = listIn(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
