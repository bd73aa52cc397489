package com.syvavex.base;

import com.syvavex.base.model.TableOptions;
import com.zalrilin.redmahjonggc.model.MahjongTableOptions;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.server.ApiServer;
import standin.server.GameServer;

/** A second user for the job tests: a plain socket to the stand-in game server, signed in with an account of its own. */
public final class SocketPlayer {

    /**
     * The player id the game server gave at sign-in: the two bytes after the type byte in the
     * reply of type 127.
     */
    public final int pid;
    public final String name;
    private final Socket socket;
    /**
     * Written only under its own lock, so send can be called from several threads.
     */
    private final DataOutputStream out;
    /** the frames received: type, then payload */
    private final List<byte[]> frames = new CopyOnWriteArrayList<>();

    public SocketPlayer(String name) throws Exception {
        this(name, 0);
    }

    /** A player who comes in by the given door of the game server: a tournament's room (its RoomPort), 0 the main room. */
    public SocketPlayer(String name, int port) throws Exception {
        this.name = name;
        ApiServer.start();
        ApiServer.register(name, "secret1");
        // This session is what the game-server sign-in below presents.
        String session = ApiServer.signIn(name, "secret1");
        // Port 0 means the game server's main port.
        socket = new Socket(GameServer.host(), port == 0 ? GameServer.port() : port);
        out = new DataOutputStream(socket.getOutputStream());
        DataInputStream in = new DataInputStream(socket.getInputStream());
        Thread reader = new Thread(() -> {
            try {
                while (true) {
                    // Each frame is a two-byte unsigned length (at most 65535) followed by that
                    // many bytes.
                    byte[] frame = new byte[in.readUnsignedShort()];
                    in.readFully(frame);
                    // The first byte is dropped so each stored frame starts at its type byte, the
                    // place where send puts the opcode.
                    frames.add(Arrays.copyOfRange(frame, 1, frame.length));
                }
            } catch (IOException e) {
                // closed
            }
        });
        // Daemon, so a player never dropped does not keep the test JVM running. The loop ends when
        // the socket closes or the stream ends.
        reader.setDaemon(true);
        reader.start();
        // Sign-in. The loop after it waits for the reply of type 127 with no time limit.
        send(127, (byte) 0, name, session);
        while (last(127) == null) Thread.sleep(20);
        // The buffer starts at the type byte, so offset 1 is the first field.
        pid = last(127).getShort(1);
    }

    /** Opens a Red mahjong table for two players, with this player at seat 0; returns its id. */
    public int openTable() throws Exception {
        return openTable(0);
    }

    /** Opens such a table at the given cost (in half tickets); returns its id. */
    public int openTable(int cost) throws Exception {
        MahjongTableOptions options = new MahjongTableOptions(new TableOptions.Builder().create());
        options.cost = cost;
        options.gameTableOptions.setGameType("red_mahjong");
        options.gameTableOptions.setPlayersNumber((byte) 2);
        options.gameTableOptions.setFlowers((byte) 0);
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        options.writeToStream(new DataOutputStream(block));
        // Cleared first so the wait below cannot take the reply to an earlier table. This also
        // drops every frame received so far, and got() no longer sees them.
        frames.clear();
        send(3, (short) -1, block.toByteArray());
        while (last(25) == null) Thread.sleep(20);
        // The new table's id is the short right after the type byte.
        return last(25).getShort(1);
    }

    /** Drops the connection, as a lost network does. */
    public void drop() throws IOException {
        // This also ends the reader thread, whose next read fails.
        socket.close();
    }

    /** Sends a command: Byte as int8, Short as int16, Integer as int32, bytes as they are, String as UTF. */
    public void send(int opcode, Object... fields) throws IOException {
        // Example: send(5, (short) 7) builds the body 00 05 00 07 and puts 00 04 00 05 00 07 on
        // the wire, length first.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // Outgoing frames carry a zero first byte, just as incoming ones have their first byte
        // dropped.
        data.writeByte(0);
        data.writeByte(opcode);
        for (Object field : fields) {
            // Dispatch is on the boxed type. A plain literal such as 5 is an Integer and goes as
            // four bytes, so cast to byte or short for narrower fields. Anything else must be a
            // non-null String.
            if (field instanceof Byte) data.writeByte((Byte) field);
            else if (field instanceof Short) data.writeShort((Short) field);
            else if (field instanceof Integer) data.writeInt((Integer) field);
            else if (field instanceof byte[]) data.write((byte[]) field);
            else data.writeUTF((String) field);
        }
        // Length and body go out under one lock, so commands from two threads never interleave.
        synchronized (out) {
            // The length takes two bytes, so a command body must stay under 65536 bytes.
            out.writeShort(bytes.size());
            out.write(bytes.toByteArray());
            out.flush();
        }
    }

    /** Whether a frame of the given type came whose bytes hold the given text. */
    public boolean got(int type, String text) {
        for (byte[] frame : frames) {
            // ISO-8859-1 maps each byte to one char, so ASCII text is found inside the bytes of a
            // writeUTF field.
            if ((frame[0] & 0xFF) == type && new String(frame, StandardCharsets.ISO_8859_1).contains(text)) return true;
        }
        return false;
    }

    /** The last frame of the given type received, positioned at the type byte; null if none came. */
    public ByteBuffer last(int type) {
        // Newest first, so a later frame of the same type wins over an earlier one.
        for (int i = frames.size() - 1; i >= 0; i--) {
            // The buffer wraps the stored array itself; the array is not copied.
            if ((frames.get(i)[0] & 0xFF) == type) return ByteBuffer.wrap(frames.get(i));
        }
        return null;
    }
}
