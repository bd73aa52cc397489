/*
 * Unit-tests how LoginTask turns a login reply map into client state: the HTTPClient flags, the
 * HTTPUserInfo status bits and balance, and the pager's messages and challenges. The reply methods
 * are called directly, with no network. HTTPClient is a singleton shared across tests, so its user
 * and session are saved before each test. After each test they are restored, and every flag these
 * tests can set is cleared.
 */
package com.syvavex.base.authorization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.httpserver.HTTPUserInfo;
import com.syvavex.base.model.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/** What the login reply sets: the client's flags, the user's status bits, and the pager. */
@RunWith(RobolectricTestRunner.class)
public class LoginTaskTest {

    /**
     * The shared HTTPClient and its user and session as they were before the test, restored in
     * reset.
     */
    private HTTPClient http;
    private String user;
    private String session;

    @Before
    public void keep() {
        http = HTTPClient.getInstance();
        user = http.getUser();
        session = http.getSession();
    }

    @After
    public void reset() {
        // The flags are cleared to false rather than restored, because reset does not save their
        // earlier values.
        http.setUser(user);
        http.setSession(session);
        http.setVIP(false);
        http.setNeedsSignature(false);
        HTTPClient.getInstance().setGuestPlayer(false);
        HTTPClient.getInstance().currentUserInfo.bonusTickets = false;
        HTTPClient.getInstance().currentUserInfo.accountBalance = null;
    }

    private static LoginTask task() {
        // Only the application context matters here; the other constructor arguments stay 0 or
        // null because the tests call the reply handlers directly.
        return new LoginTask(RuntimeEnvironment.getApplication(), 0, null, null, null, null);
    }

    /**
     * Builds a reply that always holds session "s1" and usr "alice", then adds key/value pairs. A
     * later put replaces a default, and an odd number of arguments would throw
     * ArrayIndexOutOfBoundsException. For example, reply("sign_needed","1") gives {session=s1,
     * usr=alice, sign_needed=1}.
     */
    private static Map<String, String> reply(String... pairs) {
        Map<String, String> reply = new HashMap<>();
        reply.put("session", "s1");
        reply.put("usr", "alice");
        for (int i = 0; i < pairs.length; i += 2) reply.put(pairs[i], pairs[i + 1]);
        return reply;
    }

    @Test
    public void clientFlagsComeFromTheReply() {
        task().createClient(reply("isGuestPlayer", "1", "sign_needed", "0"));
        assertTrue(http.isGuestPlayer());
        assertFalse(http.needsSignature());
        task().createClient(reply("sign_needed", "1"));
        assertTrue(http.needsSignature());
        // A reply with neither key turns both flags off, so a missing key resets a flag and does
        // not keep the previous call's value.
        task().createClient(reply());
        assertFalse(http.needsSignature());
        assertFalse(http.isGuestPlayer());
        assertEquals("alice", http.getUser());
    }

    @Test
    public void statusBitsAndBalanceMakeTheUserInfo() {
        // Status is a bit set: the two flag values ORed together, so getUserInfo must report both.
        long status = Player.Flag.VIP.value | Player.Flag.BADGUY.value;
        HTTPUserInfo info = task().getUserInfo(http, reply("acct_value", "0.5"), status);
        assertTrue(info.isVip && info.badGuy && http.isVIP());
        assertFalse(info.bonusTickets || info.canSendLogs);
        // A balance of 0.5 with the VIP bit counts as a money player.
        assertTrue(info.isMoneyPlayer());

        // A balance of 10 with PROMO and ANDRDEBUG gives bonus tickets and log sending, yet no
        // money player.
        info = task().getUserInfo(http, reply("acct_value", "10"), Player.Flag.PROMO.value | Player.Flag.ANDRDEBUG.value);
        assertTrue(info.bonusTickets && info.canSendLogs);
        assertFalse("bonus tickets are not a money player's", info.isMoneyPlayer());
        // With no VIP bit in this status, the client's VIP flag goes back to false, so each
        // getUserInfo call sets it anew.
        assertFalse(http.isVIP());

        // The literal string "null" for acct_value must give a null balance, not a parse failure.
        info = task().getUserInfo(http, reply("acct_value", "null"), 0);
        assertNull(info.accountBalance);
        assertFalse(info.isMoneyPlayer());
    }

    @Test
    public void pagerKeepsMessagesAndOnlyThisGamesChallenges() {
        LoginTask task = task();
        // Two challenges arrive with GameIDs 9 and 5; only ann's is kept, because challenges are
        // filtered by game.
        task.checkPager$redmahjonggc(reply("pager", "{\"messages\":[{\"Message\":\"hi\",\"TimeStamp\":\"Jan 05 2024 3:30PM\"}],"
                + "\"challenges\":[{\"ChallengeID\":\"1\",\"IssuerName\":\"ann\",\"GameID\":9},"
                + "{\"ChallengeID\":\"2\",\"IssuerName\":\"bo\",\"GameID\":5}]}"));
        assertTrue(task.getHasPagerMessages$redmahjonggc());
        assertEquals("hi", task.getMessages$redmahjonggc().get(0).getText());
        // server times are New York times: 3:30 PM EST is 20:30 UTC
        assertEquals(1704486600000L, task.getMessages$redmahjonggc().get(0).getTimestamp().getTime());
        assertEquals(1, task.getChallenges$redmahjonggc().size());
        assertEquals("ann", task.getChallenges$redmahjonggc().get(0).getIssuerName());

        LoginTask broken = task();
        // Truncated JSON and a reply with no pager key must both pass without throwing and leave
        // the task with no pager messages.
        broken.checkPager$redmahjonggc(reply("pager", "{\"messages\":"));
        broken.checkPager$redmahjonggc(reply());
        assertFalse(broken.getHasPagerMessages$redmahjonggc());
    }
}
