/*
 * Builds a TCPClient whose socket thread's loopHandler copies every message into `sent` on the
 * main looper, so packets built by SendMessageHelper can be read as byte arrays without a socket.
 * next() runs the looper, delivering queued messages, then takes the oldest one. Numbers are
 * big-endian and strings carry a two-byte length before their bytes, as DataOutputStream writes
 * them. The second test sends a private line and feeds its echo to a Receiver on the same client,
 * checking that the echo gets back the receiver the helper remembered.
 */
package com.syvavex.base.domain.helpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.syvavex.base.data.network.Receiver;
import com.syvavex.base.data.network.TCPClient;
import com.syvavex.base.model.ChatLineModel;
import com.syvavex.base.model.Player;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Outgoing packets as they reach the socket thread: opcode first, then the fields in the server's order. */
@RunWith(RobolectricTestRunner.class)
public class SendMessageHelperTest {
    private final List<Message> sent = new ArrayList<>();
    private TCPClient client;
    private SendMessageHelper helper;

    @Before
    public void setUp() {
        // An anonymous subclass, so getSocketThread hands the helper the capturing thread below.
        client = new TCPClient(99) {
            private final SocketThread thread = new SocketThread();
            {
                thread.loopHandler = new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        // Copied because the looper recycles the original message once
                        // handleMessage returns.
                        sent.add(Message.obtain(msg));
                    }
                };
            }

            @Override
            public SocketThread getSocketThread() {
                return thread;
            }
        };
        // Pid 7 is made the current player and joined, so the client has a current player when
        // sending.
        client.getDataProvider().setIAm(7, 0);
        client.getDataProvider().joinPlayer(new Player(7, "me", 0, 0, false, false, 0));
        helper = new SendMessageHelper(client);
    }

    private Message next() {
        // Delivers every message posted so far to the handler above.
        shadowOf(Looper.getMainLooper()).idle();
        return sent.remove(0);
    }

    @Test
    public void packetLayouts() {
        helper.sendJoinTable(5, SendMessageHelper.JoinMode.LEAVE);
        // Opcode 2, tid 5 as a short, then LEAVE as the byte 0xFE.
        assertArrayEquals(new byte[] {2, 0, 5, (byte) 0xFE}, (byte[]) next().obj);

        helper.sendPlay(TCPClient.PlayCommand.RESIGN, 7, 3);
        // Opcode 4, RESIGN as 1, then pid 7 and tid 3 as shorts.
        assertArrayEquals(new byte[] {4, 1, 0, 7, 0, 3}, (byte[]) next().obj);
        // GET_DICE is refused by sendPlay with a RuntimeException.
        assertThrows(RuntimeException.class, () -> helper.sendPlay(TCPClient.PlayCommand.GET_DICE, 7, 3));

        helper.sendMove("{}", 3, 20);
        // Opcode 13, short 3, int 20, then "{}" with its length 2.
        assertArrayEquals(new byte[] {13, 0, 3, 0, 0, 0, 20, 0, 2, '{', '}'}, (byte[]) next().obj);

        helper.sendQuit();
        Message quit = next();
        // Quit is marked by its `what` value, and its packet is the single byte 5.
        assertEquals(TCPClient.SocketThread.QUIT, quit.what);
        assertArrayEquals(new byte[] {5}, (byte[]) quit.obj);
    }

    @Test
    public void privateMessagesAreRememberedSoTheirEchoFindsTheReceiver() throws IOException {
        helper.sendMessage(7, "Hi there", 12);
        // Only the first packet's bytes are checked; the to-all one stays queued in `sent`.
        helper.sendMessage(7, "to all", -2);
        // Opcode 1, receiver 12, sender 7, then "Hi there" with its length 8.
        assertArrayEquals(new byte[] {1, 0, 12, 0, 7, 0, 8, 'H', 'i', ' ', 't', 'h', 'e', 'r', 'e'}, (byte[]) next().obj);

        Receiver receiver = new Receiver(client);
        // The echo carries receiver -1, yet the line records 12, taken from the remembered private
        // send; the to-all line keeps -1.
        assertEquals(12, echo(receiver, "hi there").getRecieverPid());
        assertEquals(-1, echo(receiver, "to all").getRecieverPid());
    }

    private ChatLineModel echo(Receiver receiver, String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Echo payload: byte -6, sender 7, receiver -1, the text, and colour "0".
        out.writeByte(-6);
        out.writeShort(7);
        out.writeShort(-1);
        out.writeUTF(text);
        out.writeUTF("0");
        receiver.launchReceiver(6, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        List<ChatLineModel> lines = client.getDataProvider().getMessages();
        return lines.get(lines.size() - 1);
    }
}
