/*
 * Feeds hand-built payloads to Receiver.launchReceiver with their type code, as the socket reader
 * would after reading the type byte, then checks the DataProvider of the application's TCP client.
 * Each payload is written with DataOutputStream in the server's field order, so its byte layout
 * must match what Receiver reads. Before every test, setUp sends type 127 with pid 7 and joins
 * players 7 ("me") and 8 ("bob"), so pid 7 is the current player. The money test leaves a balance
 * on the shared HTTPClient, which the After method clears.
 */
package com.syvavex.base.data.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.misc.DataProvider;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.ChatLineModel;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TableOptions;
import com.zalrilin.redmahjonggc.model.MahjongTableOptions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

/** Incoming game-server packets (payload after the type byte), fed as the server sends them, and the hall state they leave. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {
    /**
     * Lets each test give a payload as a lambda that writes its fields.
     */
    private interface Body {
        void write(DataOutputStream out) throws IOException;
    }

    private TCPClient client;
    private Receiver receiver;
    private DataProvider data;

    @Before
    public void setUp() throws IOException {
        // The application's own TCP client, so its DataProvider is the one the app reads.
        client = BaseApplication.getInstance().getConnectManager().getTcpClient();
        receiver = new Receiver(client);
        data = client.getDataProvider();
        // After this, once pid 7 joins, getCurrentPlayer resolves to "me".
        feed(127, out -> { out.writeShort(7); out.writeInt(0); });
        join(7, "me", 0);
        join(8, "bob", 0);
    }

    @After
    public void forgetTheBalance() {
        // The money test writes the balance into the HTTPClient singleton, which would otherwise
        // carry it into later tests.
        HTTPClient.getInstance().currentUserInfo.accountBalance = null;
    }

    /**
     * Serialises the body, then replays the bytes as an input stream, as the socket would deliver
     * them.
     */
    private void feed(int type, Body body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        body.write(new DataOutputStream(bytes));
        receiver.launchReceiver(type, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    }

    private void join(int pid, String name, int status) throws IOException {
        feed(2, out -> {
            // Field order: pid, name, rating 1500, status, two booleans, a short 3 and a byte 0.
            out.writeShort(pid); out.writeUTF(name); out.writeShort(1500); out.writeInt(status);
            out.writeBoolean(false); out.writeBoolean(false); out.writeShort(3); out.writeByte(0);
        });
    }

    private void tableOptions(int tid, int cost) throws IOException {
        // Default options with the game type set; only the cost differs between calls.
        MahjongTableOptions opt = new MahjongTableOptions(new TableOptions.Builder().create());
        opt.gameTableOptions.setGameType("hong_kong_mahjong");
        opt.cost = cost;
        feed(4, out -> { out.writeShort(tid); opt.writeToStream(out); });
    }

    @Test
    public void playersAndTablesComeAndGo() throws IOException {
        assertEquals("me", data.getCurrentPlayer().getName());
        Player bob = data.getPlayer(8);

        // Type 4 (tid, options) creates table 3; the defaults give it 4 game players.
        tableOptions(3, 2);
        BaseTable table = data.getTable(3);
        assertEquals(4, table.getGamePlayers());
        // A second options packet for the same tid updates the existing table in place rather than
        // replacing it.
        tableOptions(3, 0);
        assertSame(table, data.getTable(3));
        assertEquals(0, table.getOpt().cost);

        // Type 5 (tid, seat, pid) seats bob at seat 1 and links table and player both ways.
        feed(5, out -> { out.writeShort(3); out.writeByte(1); out.writeShort(8); });
        assertSame(bob, table.getPlayer(1));
        assertSame(table, bob.getTable());

        // Type 11 with the same fields unseats him; table 3 then has nobody and is removed.
        feed(11, out -> { out.writeShort(3); out.writeByte(1); out.writeShort(8); });
        assertNull(bob.getTable());
        assertNull("a table nobody sits at is dropped", data.getTable(3));

        // Type 3 with bob's pid removes him from the players.
        feed(3, out -> { out.writeShort(8); out.writeByte(0); });
        assertNull(data.getPlayer(8));
    }

    @Test
    public void statisticsReplaceTheStatusAndRating() throws IOException {
        // Statistics payload: pid, two ints, the flags, nine ints, the rating, then eight more
        // ints.
        feed(9, out -> {
            out.writeShort(8);
            out.writeInt(1); out.writeInt(5);
            // The ADM flag bit alone makes isAdmin true.
            out.writeInt(Player.Flag.ADM.value);
            for (int i = 0; i < 9; i++) out.writeInt(0);
            // The rating at this position replaces the 1500 bob joined with.
            out.writeInt(1725);
            for (int i = 0; i < 8; i++) out.writeInt(0);
        });
        Player bob = data.getPlayer(8);
        // The expected id is above Integer.MAX_VALUE (2147483647), so it only fits a long.
        assertEquals(2147483652L, bob.getStatistics().userId);
        assertEquals(1725, bob.getRating());
        assertTrue(bob.isAdmin());
    }

    @Test
    public void chatLinesKeepTheirColourAndMutedSendersAreDropped() throws IOException {
        // Type 6: a byte -2, sender 8, receiver -1, text, colour string; the stored text gets ">
        // ", the to-all label and ": " in front.
        feed(6, out -> { out.writeByte(-2); out.writeShort(8); out.writeShort(-1); out.writeUTF("hello"); out.writeUTF("#FF0000"); });
        List<ChatLineModel> lines = data.getMessages();
        ChatLineModel line = lines.get(lines.size() - 1);
        assertEquals("bob", line.getName());
        Context context = BaseApplication.getInstance();
        assertEquals("> " + context.getString(R.string.chat_target_all) + ": hello", line.getText());
        // An RGB string with no alpha gives a fully opaque colour, 0xFF in the top byte.
        assertEquals(0xFFFF0000, line.getTextColor());

        // Type 28 mutes pid 8; a later line from bob must not grow the message list.
        feed(28, out -> { out.writeByte(0); out.writeShort(8); out.writeShort(-1); out.writeInt(0); });
        assertTrue(data.getPlayer(8).isMuted());
        int count = data.getMessages().size();
        feed(6, out -> { out.writeByte(-2); out.writeShort(8); out.writeShort(-1); out.writeUTF("again"); out.writeUTF("0"); });
        assertEquals(count, data.getMessages().size());
    }

    @Test
    public void moneyIsRoundedToCentsAndTheWinIsTheDifference() throws IOException {
        Player me = data.getCurrentPlayer();
        // Starting balance 10, so the win is 12.35 - 10 = 2.35.
        me.setAccount(10f);
        // Type 31: pid 7, new balance 12.345, and a short 6; the balance is rounded to cents.
        feed(31, out -> { out.writeShort(7); out.writeFloat(12.345f); out.writeShort(6); });
        // A delta of 0 demands exactly the float 12.35f, so the rounding must land on that value.
        assertEquals(12.35f, me.getAccount(), 0f);
        assertEquals(12.35f, HTTPClient.getInstance().currentUserInfo.accountBalance, 0f);
        Context context = BaseApplication.getInstance();
        List<ChatLineModel> lines = data.getMessages();
        assertEquals("> " + String.format(context.getString(R.string.chat_message_mini_tourney_win), "2.35")
                        + String.format(context.getString(R.string.chat_message_balance), "12.35"),
                lines.get(lines.size() - 1).getText());
    }
}
