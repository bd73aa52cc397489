/*
 * Stand-in for the TCP game server, which can't be had here. It listens on 127.0.0.1 at a free port,
 * which the stand-in API's login reply (ApiServer) gives the client as host and port. Frames are as
 * the client's TCPClient reads and writes them: to the client int16 length, version 0, type, payload;
 * from the client the same (MahjongApplication.isNeedAddSizeInfoToTCPMessage). It keeps the room, its
 * players and tables, lets in a client whose session ApiServer gave out and sends it the room (YOU_ARE,
 * JOINs, then TABLE_OPT, TABLE_OWN and TABLE_PLAYER per table), answers pings, and tells the others when
 * a player joins or leaves. It opens the table a client creates, with its creator as owner in seat 0,
 * seats a player who asks to play at a table in its next playing seat, telling everyone, and relays
 * chat: lobby lines to the whole room, table lines to the players at that table, the sender included,
 * as the client shows its own lines only from the echo. A second port is the tournament room's door (the
 * tournaments' RoomPort), to the same room. After the room it sends the player's tickets (MONEY).
 */
package standin.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GameServer {

    private static final int TYPE_ERROR = 1, TYPE_JOIN = 2, TYPE_LEAVE = 3, TYPE_TABLE_OPT = 4, TYPE_TABLE_PLAYER = 5,
            TYPE_MESSAGE = 6, TYPE_PROTOCOL_VERSION = 22, TYPE_TABLE_OWN = 25, TYPE_YOU_ARE = 127;
    /** MONEY: the player's tickets (int16 pid, float amount, int16 type 0 = plain balance) */
    private static final int TYPE_MONEY = 31;
    private static final int OP_CHAT = 1, OP_JOIN_TABLE = 2, OP_TABLE = 3, OP_QUIT = 5, OP_PING = 6, OP_LOGIN = 127;

    private static final class Member {
        final int pid;
        final String name;
        final int rating = 1500;
        /** null for a player who is in the room without a connection here */
        final DataOutputStream out;

        Member(int pid, String name, DataOutputStream out) {
            this.pid = pid;
            this.name = name;
            this.out = out;
        }
    }

    private static final class Table {
        final int tid;
        /** the options block as the client writes it after the table id (TableOptions.writeToStream) */
        final byte[] options;
        final int owner;
        final List<Integer> seats = new ArrayList<>();

        Table(int tid, byte[] options, int owner) {
            this.tid = tid;
            this.options = options;
            this.owner = owner;
        }
    }

    /** Playing seats at a table: 4 for Hong Kong and Riichi mahjong, the tables these jobs open. */
    private static final int PLAYING_SEATS = 4;
    private static final int MESSAGE_ALL = -2, MESSAGE_TABLE = -3;
    private static final int JOIN_PLAY = 0;

    private static final Map<Integer, Member> members = new LinkedHashMap<>();
    private static final Map<Integer, Table> tables = new LinkedHashMap<>();
    private static int nextPid = 1;
    private static int nextTid = 0;
    private static ServerSocket listener, roomListener;

    private GameServer() {
    }

    static synchronized void start() throws IOException {
        listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        accept(listener, "standin-game-accept");
        // the tournament room (each tournament's RoomHost and RoomPort): a second door to the same room
        roomListener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        accept(roomListener, "standin-game-tournament-room");
    }

    private static void accept(ServerSocket door, String name) {
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = door.accept();
                    Thread connection = new Thread(() -> serve(socket), "standin-game");
                    connection.setDaemon(true);
                    connection.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, name);
        accept.setDaemon(true);
        accept.start();
    }

    static String host() {
        return listener.getInetAddress().getHostAddress();
    }

    static int port() {
        return listener.getLocalPort();
    }

    static int roomPort() {
        return roomListener.getLocalPort();
    }

    /**
     * A player who is in the room already opens a table and sits at its seat 0. The options are the
     * block a client sends after the table id when it creates a table.
     */
    public static synchronized void openTable(String owner, byte[] options) {
        Member member = new Member(nextPid++, owner, null);
        members.put(member.pid, member);
        Table table = new Table(nextTid++, options, member.pid);
        table.seats.add(member.pid);
        tables.put(table.tid, table);
    }

    private static void serve(Socket socket) {
        Member me = null;
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            while (true) {
                byte[] frame = new byte[in.readUnsignedShort()];
                in.readFully(frame);
                // frame[0] is the protocol version, frame[1] the command
                DataInputStream payload = new DataInputStream(new ByteArrayInputStream(frame, 2, frame.length - 2));
                switch (frame[1] & 0xFF) {
                    case OP_LOGIN:
                        payload.readByte();
                        me = login(payload.readUTF(), payload.readUTF(), out);
                        if (me == null) return;
                        break;
                    case OP_CHAT:
                        chat(me, payload.readShort(), payload.readShort(), payload.readUTF());
                        break;
                    case OP_JOIN_TABLE:
                        joinTable(me, payload.readShort(), payload.readByte());
                        break;
                    case OP_TABLE:
                        createTable(me, payload.readShort(), Arrays.copyOfRange(frame, 4, frame.length));
                        break;
                    case OP_PING:
                        send(out, TYPE_PROTOCOL_VERSION, new byte[0]);
                        break;
                    case OP_QUIT:
                        return;
                    default:
                        // locale (19) and identification (18) need no answer
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            if (me != null) leave(me);
        }
    }

    private static synchronized Member login(String usr, String session, DataOutputStream out) throws IOException {
        if (!usr.equals(ApiServer.userOf(session))) {
            send(out, TYPE_ERROR, new byte[] {0, 5}); // LOGIN_NONEXIST
            return null;
        }
        Member me = new Member(nextPid++, usr, out);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeShort(me.pid);
        data.writeInt(0);
        send(out, TYPE_YOU_ARE, bytes.toByteArray());
        send(out, TYPE_JOIN, join(me, false));
        for (Member other : members.values()) {
            send(out, TYPE_JOIN, join(other, false));
            if (other.out != null) send(other.out, TYPE_JOIN, join(me, true));
        }
        members.put(me.pid, me);
        for (Table table : tables.values()) {
            announce(table, out);
        }
        bytes.reset();
        data.writeShort(me.pid);
        data.writeFloat((float) ApiServer.balanceOf(usr));
        data.writeShort(0);
        send(out, TYPE_MONEY, bytes.toByteArray());
        return me;
    }

    /** A table to one client: its options, its owner, then who sits in each seat. */
    private static void announce(Table table, DataOutputStream out) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeShort(table.tid);
        data.write(table.options);
        send(out, TYPE_TABLE_OPT, bytes.toByteArray());
        bytes.reset();
        data.writeShort(table.tid);
        data.writeShort(table.owner);
        send(out, TYPE_TABLE_OWN, bytes.toByteArray());
        for (int seat = 0; seat < table.seats.size(); seat++) {
            bytes.reset();
            data.writeShort(table.tid);
            data.writeByte(seat);
            data.writeShort(table.seats.get(seat));
            send(out, TYPE_TABLE_PLAYER, bytes.toByteArray());
        }
    }

    /** A new table (table id -1) gets the next id, its creator as owner in seat 0, and is announced to everyone. */
    private static synchronized void createTable(Member me, int tid, byte[] options) throws IOException {
        if (tid != -1) return;
        Table table = new Table(nextTid++, options, me.pid);
        table.seats.add(me.pid);
        tables.put(table.tid, table);
        for (Member other : members.values()) {
            if (other.out != null) announce(table, other.out);
        }
    }

    /** Lobby chat goes to the whole room, table chat to the players at that table; both with the plain colour. */
    private static synchronized void chat(Member me, int mode, int tid, String text) throws IOException {
        Table table = tables.get(tid);
        if (mode != MESSAGE_ALL && (mode != MESSAGE_TABLE || table == null)) return;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeByte(mode);
        data.writeShort(me.pid);
        data.writeShort(tid);
        data.writeUTF(text);
        data.writeUTF("0x000000");
        for (Member other : members.values()) {
            if (other.out != null && (mode == MESSAGE_ALL || table.seats.contains(other.pid))) {
                send(other.out, TYPE_MESSAGE, bytes.toByteArray());
            }
        }
    }

    /** A player who asks to play sits in the table's next playing seat, which everyone is told; a full table refuses. */
    private static synchronized void joinTable(Member me, int tid, int mode) throws IOException {
        Table table = tables.get(tid);
        if (mode != JOIN_PLAY || table == null) return;
        if (table.seats.size() >= PLAYING_SEATS) {
            send(me.out, TYPE_ERROR, new byte[] {1, 6}); // FULL
            return;
        }
        table.seats.add(me.pid);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeShort(tid);
        data.writeByte(table.seats.size() - 1);
        data.writeShort(me.pid);
        for (Member other : members.values()) {
            if (other.out != null) send(other.out, TYPE_TABLE_PLAYER, bytes.toByteArray());
        }
    }

    private static synchronized void leave(Member me) {
        members.remove(me.pid);
        for (Member other : members.values()) {
            if (other.out != null) send(other.out, TYPE_LEAVE, new byte[] {(byte) (me.pid >> 8), (byte) me.pid, 0});
        }
    }

    /** JOIN: pid, name, rating, status flags, joined now, away, avatar (1..31: a stock picture), gender. */
    private static byte[] join(Member member, boolean joinedNow) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream join = new DataOutputStream(bytes);
            join.writeShort(member.pid);
            join.writeUTF(member.name);
            join.writeShort(member.rating);
            join.writeInt(0);
            join.writeBoolean(joinedNow);
            join.writeBoolean(false);
            join.writeShort(1);
            join.writeByte(0);
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One frame to one client; a client that went away is left to its own connection's end. */
    private static void send(DataOutputStream out, int type, byte[] payload) {
        synchronized (out) {
            try {
                out.writeShort(payload.length + 2);
                out.writeByte(0);
                out.writeByte(type);
                out.write(payload);
                out.flush();
            } catch (IOException e) {
                // its reading thread ends and removes it
            }
        }
    }
}
