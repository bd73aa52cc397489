/*
 * Drives DataProvider with a recording TCPClientActionProvider. Join and invite requests are added
 * as strings to sent, and each change to the invitations list rewrites inbox with the table ids.
 * setUp makes pid 7 the provider's own player through setIAm, adds bob as pid 8, starts a
 * HostActivity that the checked join needs, and sets FULL mode with bonusTickets off. tearDown
 * destroys the activity and resets the mode, the balance and the balance-changed flag on the
 * shared HTTPClient. The join test goes through the refused cases before the accepted ones. The
 * invite test switches the mode and the do-not-disturb flag between invitations.
 */
package com.syvavex.base.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.HostActivity;
import com.syvavex.base.Mode;
import com.syvavex.base.authorization.activities.TermsActivity;
import com.syvavex.base.data.network.TCPClient;
import com.syvavex.base.domain.helpers.SendMessageHelper.JoinMode;
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.listeners.TCPClientActionProvider;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.InviteType;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TableOptions;
import com.zalrilin.redmahjonggc.model.MahjongTableOptions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The checks before a join request goes to the server, and which invitations reach the inbox. */
@RunWith(RobolectricTestRunner.class)
public class DataProviderTest {
    /**
     * Requests in the order they were made, as "join tid mode" or "invite pid tid type". Lag and
     * alive calls are not recorded.
     */
    private final List<String> sent = new ArrayList<>();
    /**
     * Ids of the current invitations, replaced in full on every change, so an empty list means no
     * invitation is left.
     */
    private final List<Integer> inbox = new ArrayList<>();
    private DataProvider data;
    private ActivityController<HostActivity> controller;
    private HostActivity activity;

    @Before
    public void setUp() {
        TCPClient client = BaseApplication.getInstance().getConnectManager().getTcpClient();
        data = new DataProvider(client, new TCPClientActionProvider() {
            @Override public void sendLagMode(TCPClient.LagMode mode, int pid, int tid, long time) { }
            @Override public void sendAlive(byte type) { }
            @Override public void sendJoinTable(int tid, JoinMode mode) { sent.add("join " + tid + " " + mode); }
            @Override public void sendInvite(int pid, int tid, InviteType type) { sent.add("invite " + pid + " " + tid + " " + type); }
        });
        data.addOnInvitationsListChangeListener(list -> {
            inbox.clear();
            for (BaseTable t : list) inbox.add(t.getTid());
        });
        data.setIAm(7, 0);
        data.joinPlayer(new Player(7, "me", 0, 0, false, false, 0));
        data.joinPlayer(new Player(8, "bob", 0, 0, false, false, 0));
        controller = Robolectric.buildActivity(HostActivity.class).setup();
        activity = controller.get();
        // Mode and HTTPClient are static and shared by all tests, which is why tearDown puts the
        // mode, balance and flag back.
        Mode.setCurrentMode(Mode.FULL);
        HTTPClient.getInstance().currentUserInfo.bonusTickets = false;
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        Mode.refreshMode();
        HTTPClient.getInstance().currentUserInfo.accountBalance = null;
        HTTPClient.getInstance().setBalanceDidChange(false);
    }

    /**
     * Registers a riichi mahjong table with this fee, invite-only flag and no-watchers flag, then
     * returns the provider's own BaseTable. Changes made to it, such as seating players, are
     * therefore what the join checks see.
     */
    private BaseTable table(int tid, int cost, boolean inviteOnly, boolean noWatchers) {
        MahjongTableOptions opt = new MahjongTableOptions(new TableOptions.Builder().create());
        opt.gameTableOptions.setGameType("riichi_mahjong");
        opt.cost = cost;
        opt.inviteOnly = inviteOnly;
        opt.noWatchers = noWatchers;
        data.joinTable(tid, opt);
        return data.getTable(tid);
    }

    /**
     * The checked join request. It returns whether the join went to the provider. Passing false as
     * the fourth argument leads to TermsActivity instead, as the first test shows.
     */
    private boolean join(int tid, JoinMode mode, boolean eula) {
        return data.joinTable(activity, tid, mode, eula, null);
    }

    @Test
    public void joinRequestsPassOnlyTheTableAndFundsChecks() {
        BaseTable full = table(1, 0, false, false);
        // Seats 0 to 3 get pids 20 to 23, so table 1 has no free seat.
        for (int seat = 0; seat < 4; seat++) full.setPlayer(seat, new Player(20 + seat, "p", 0, 0, false, false, 0));
        table(2, 0, true, false);
        table(3, 6, false, false);
        table(4, 0, false, true);
        table(5, 0, false, false);

        // Tid 9 was never registered, so the join is refused.
        assertFalse(join(9, JoinMode.PLAY, false));
        assertFalse(join(1, JoinMode.PLAY, false));
        // Table 2 is invite-only.
        assertFalse(join(2, JoinMode.PLAY, false));
        // Table 3 costs 6. A balance of 0.3 counts as not a money player. A balance of 2.5 is
        // below half the fee, which is 3. A balance of exactly 3 passes, but a changed balance
        // still blocks the join.
        HTTPClient.getInstance().currentUserInfo.accountBalance = 0.3f;
        assertFalse("not a money player", join(3, JoinMode.PLAY, true));
        HTTPClient.getInstance().currentUserInfo.accountBalance = 2.5f;
        assertFalse("less than half the fee", join(3, JoinMode.PLAY, true));
        HTTPClient.getInstance().currentUserInfo.accountBalance = 3f;
        HTTPClient.getInstance().setBalanceDidChange(true);
        assertFalse("balance changed, reconnect first", join(3, JoinMode.PLAY, true));
        HTTPClient.getInstance().setBalanceDidChange(false);
        assertFalse(join(3, JoinMode.WATCH, true));
        // Table 4 was created with noWatchers set.
        assertFalse(join(4, JoinMode.WATCH, false));
        // No refused request, whatever the reason, reached the provider.
        assertTrue(sent.isEmpty());

        // Funds are now in order, but with the fourth argument false the join is refused and
        // TermsActivity is started instead.
        assertFalse(join(3, JoinMode.PLAY, false));
        assertEquals(TermsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(sent.isEmpty());

        assertTrue(join(3, JoinMode.PLAY, true));
        assertTrue(join(5, JoinMode.WATCH, false));
        // Only the two accepted joins were sent, in call order.
        assertEquals(Arrays.asList("join 3 PLAY", "join 5 WATCH"), sent);
    }

    @Test
    public void invitationsFollowTheModeAndTheDoNotDisturbSwitch() {
        // Fee 2 makes table 1 paid and fee 0 makes table 2 free. Both are owned by bob, pid 8, who
        // receives any decline.
        BaseTable paid = table(1, 2, false, false);
        paid.setOwner(8);
        BaseTable free = table(2, 0, false, false);
        free.setOwner(8);

        data.gotInvite(1, InviteType.ALL);
        data.gotInvite(2, InviteType.ALL);
        // In FULL mode with type ALL, both invitations reach the inbox in the order they arrived.
        assertEquals(Arrays.asList(1, 2), inbox);

        // In ONLY_FREE mode, after the paid table's IND invitation the list is empty, while the
        // free table's invitation is shown.
        Mode.setCurrentMode(Mode.ONLY_FREE);
        data.setDoNotDisturb(false);
        data.gotInvite(1, InviteType.IND);
        assertEquals(new ArrayList<Integer>(), inbox);
        data.gotInvite(2, InviteType.IND);
        assertEquals(Arrays.asList(2), inbox);

        // With do-not-disturb on, the free table's invitation is not shown. A DECLINE goes back to
        // the owner, so "invite 8 2 DECLINE" is recorded.
        data.setDoNotDisturb(true);
        data.gotInvite(2, InviteType.IND);
        assertEquals(new ArrayList<Integer>(), inbox);
        assertEquals(Arrays.asList("invite 8 2 DECLINE"), sent);

        // A DECLINE received for table 2 adds exactly one message line to that table.
        int lines = free.getMessages().size();
        data.gotInvite(2, InviteType.DECLINE);
        assertEquals(lines + 1, free.getMessages().size());
    }
}
