/*
 * Stand-in for the TCP game server, which can't be had here. It listens on 127.0.0.1 at a free port,
 * which the stand-in API's login reply (ApiServer) gives the client as host and port. Frames are as
 * the client's TCPClient reads and writes them: to the client int16 length, version 0, type, payload;
 * from the client the same (MahjongApplication.isNeedAddSizeInfoToTCPMessage). It keeps the room, its
 * players and tables, lets in a client whose session ApiServer gave out (a banned user's is refused: LOGIN_BANNED)
 * and sends it the room (YOU_ARE, JOINs, then TABLE_OPT, TABLE_OWN and TABLE_PLAYER per table), answers pings, and tells the others when
 * a player joins or leaves. It opens the table a client creates, with its creator as owner in seat 0,
 * seats a player who asks to play at a table in its next playing seat, telling everyone, and relays
 * chat: lobby lines to the whole room, table lines to the players at that table, the sender included,
 * as the client shows its own lines only from the echo. Each tournament's room (its RoomPort) is a room of its
 * own behind a port of its own: only who entered by that door, and the tables made there. After the room it
 * sends the player's tickets (MONEY).
 * It seats watchers (the seats after the playing ones, up to 11), frees the seat of a player who leaves
 * or is barred by the owner, stores changed options, passes invitations and their answers on, starts a
 * game once every playing seat is taken and has pressed start, relays each move (the engine's JSON, which
 * it does not read: it does not play mahjong) to the rest of the table, ends a game on a resign, an agreed
 * abort or a claim after a player's connection dropped, and keeps each user's games for the statistics a
 * FINGER asks for. A player whose connection drops mid-game keeps the seat, the others are told to wait,
 * and a new login of that user takes the seat back under the new pid.
 * A private line goes to its one addressee (and back to its sender), one player invited from the lobby chat
 * (table -1) is invited to the inviter's table, and a watcher who comes mid-game is told that the game runs.
 * It keeps each user's rating, which a rated table's game moves (Elo, as the ladder's); a FINGER also gives the
 * country the account registered (ApiServer).
 * A table with a cost (TableOptions, in half tickets) takes it from each player's account when a game starts, and
 * its winners share what it took (an aborted game gives it back), each move of tickets told by MONEY.
 */
package standin.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GameServer {

    private static final int TYPE_ERROR = 1, TYPE_JOIN = 2, TYPE_LEAVE = 3, TYPE_TABLE_OPT = 4, TYPE_TABLE_PLAYER = 5,
            TYPE_MESSAGE = 6, TYPE_PROTOCOL_VERSION = 22, TYPE_TABLE_OWN = 25, TYPE_YOU_ARE = 127;
    /** MONEY: the player's tickets (int16 pid, float amount, int16 type 0 = plain balance) */
    private static final int TYPE_MONEY = 31;
    /** MONEY types: a win, a table's fee taken at the game's start, the fee given back */
    private static final int MONEY_WIN = 6, MONEY_START = 9, MONEY_ABORT = 15;
    private static final int TYPE_GAME = 7, TYPE_MOVE = 8, TYPE_STAT = 9, TYPE_TABLE_LEAVE = 11, TYPE_WIN = 15,
            TYPE_FINGER = 21, TYPE_INVITE = 23, TYPE_GAME_PROGRESS = 24, TYPE_COMMAND = 28, TYPE_WIN2 = 35;
    private static final int OP_CHAT = 1, OP_JOIN_TABLE = 2, OP_TABLE = 3, OP_QUIT = 5, OP_PING = 6, OP_LOGIN = 127;
    private static final int OP_PLAY = 4, OP_FINGER = 9, OP_SERVICE = 10, OP_INVITE = 12, OP_MOVE = 13, OP_TABLE_OP = 15,
            OP_GET_PROGRESS = 20;
    /** PLAY commands, GAME actions, TABLE_OP modes, SERVICE types, COMMANDs and WIN reasons the client uses */
    private static final int PLAY_RESIGN = 1, PLAY_START = 9, PLAY_REFUSED = 12, PLAY_ABORT = 15, PLAY_ABORT_OK = 16;
    private static final int GAME_START = 0, GAME_END = 1, GAME_START_PRESSED = 7, GAME_OFFER_ABORT = 8, GAME_REFUSED = 12,
            GAME_BREAK = 13;
    private static final int OP_BAR = 7, OP_ABORT_R = 8, OP_WIN_R = 9, OP_ABORT_PM = 10, OP_WIN_PM = 11;
    private static final int SERVICE_R_TIMO = 2, SERVICE_R_WAIT = 3, SERVICE_PM_WAIT = 4;
    private static final int COMMAND_POSTPONE = 7, COMMAND_R_ENABLE = 8, COMMAND_R_STOP = 9, COMMAND_R_WAIT = 10,
            COMMAND_RECONNECTION_TIME = 21, COMMAND_START_BUTTON_VISIBLE = 25;
    private static final int WIN_RESIGN = 1, WIN_LEAVE = 20;

    private static final class Member {
        final int pid;
        final String name;
        /** the room it is in: MAIN_ROOM, or a tournament's (its RoomPort) */
        final int room;
        /** null for a player who is in the room without a connection here */
        final DataOutputStream out;
        /** when the connection dropped while this player played a game (0: it did not); the seat waits for a new login */
        long droppedSince;

        Member(int pid, String name, DataOutputStream out, int room) {
            this.pid = pid;
            this.name = name;
            this.out = out;
            this.room = room;
        }
    }

    private static final class Table {
        final int tid;
        /** the room it was made in (a Member's room) */
        final int room;
        /** the options block as the client writes it after the table id (TableOptions.writeToStream) */
        byte[] options;
        int owner;
        /** pid by seat; null for a free seat */
        final List<Integer> seats = new ArrayList<>();
        /** players who pressed start, and the game's moves so far (null while no game runs) */
        final Set<Integer> started = new HashSet<>();
        List<String> moves;
        /** pid who offered to abort, and the players who agreed */
        int abortOffer = -1;
        final Set<Integer> abortAgreed = new HashSet<>();
        /** names of the users the owner barred */
        final Set<String> barred = new HashSet<>();
        /** tickets each player paid at the running game's start (the table's cost), 0 at a free table */
        double fee;

        Table(int tid, byte[] options, int owner, int room) {
            this.tid = tid;
            this.room = room;
            this.options = options;
            this.owner = owner;
        }
    }

    /** Playing seats at a table: 4 for Hong Kong and Riichi mahjong, the tables these jobs open. */
    private static final int PLAYING_SEATS = 4;
    private static final int WATCHER_SEATS_END = 12;
    private static final int MESSAGE_ALL = -2, MESSAGE_TABLE = -3;
    /** a private line as its addressee gets it, and as the echo its sender gets */
    private static final int MESSAGE_INDIV = -4, MESSAGE_YOU = -6;
    private static final int JOIN_PLAY = 0, JOIN_WATCH = 1, JOIN_INVITED = 2, JOIN_LEAVE = -2;
    /** InviteType: to one player, to everyone, a decline */
    private static final int INVITE_IND = 0, INVITE_ALL = 1, INVITE_DECLINE = 3;
    private static final Pattern PLAYERS_NUMBER = Pattern.compile("\"playersNumber\":(\\d+)");

    private static final Map<Integer, Member> members = new LinkedHashMap<>();
    private static final Map<Integer, Table> tables = new LinkedHashMap<>();
    /** games played, won and lost, by user name */
    private static final Map<String, int[]> records = new HashMap<>();
    /** ratings by user name; a new player's is START_RATING */
    private static final Map<String, Integer> ratings = new HashMap<>();
    private static final int START_RATING = 1500;
    private static final int MAIN_ROOM = 0;
    /** how long a player whose connection dropped mid-game has to log in again, told at login */
    private static int reconnectionSeconds = 120;
    private static int nextPid = 1;
    private static int nextTid = 0;
    private static ServerSocket listener;

    private GameServer() {
    }

    static synchronized void start() throws IOException {
        listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        accept(listener, MAIN_ROOM, "standin-game-accept");
    }

    /** Opens a tournament's room (its RoomHost and RoomPort): a room of its own behind a door of its own; returns the port. */
    static synchronized int openRoom() {
        try {
            ServerSocket door = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            accept(door, door.getLocalPort(), "standin-game-tournament-room");
            return door.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void accept(ServerSocket door, int room, String name) {
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = door.accept();
                    Thread connection = new Thread(() -> serve(socket, room), "standin-game");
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

    public static String host() {
        return listener.getInetAddress().getHostAddress();
    }

    public static int port() {
        return listener.getLocalPort();
    }

    /** Sets the reconnection time the clients that log in from now on are told. */
    public static synchronized void setReconnectionTime(int seconds) {
        reconnectionSeconds = seconds;
    }

    /**
     * A player who is in the room already opens a table and sits at its seat 0. The options are the
     * block a client sends after the table id when it creates a table.
     */
    public static synchronized void openTable(String owner, byte[] options) {
        Member member = new Member(nextPid++, owner, null, MAIN_ROOM);
        members.put(member.pid, member);
        Table table = new Table(nextTid++, options, member.pid, member.room);
        table.seats.add(member.pid);
        tables.put(table.tid, table);
    }

    private static void serve(Socket socket, int room) {
        Member me = null;
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            while (true) {
                byte[] frame = new byte[in.readUnsignedShort()];
                in.readFully(frame);
                // frame[0] is the protocol version, frame[1] the command
                DataInputStream payload = new DataInputStream(new ByteArrayInputStream(frame, 2, frame.length - 2));
                int op = frame[1] & 0xFF;
                // a banned user's client, kept on to read why it was refused, is answered pings only
                if (me == null && op != OP_LOGIN && op != OP_PING && op != OP_QUIT) continue;
                switch (op) {
                    case OP_LOGIN:
                        payload.readByte();
                        String usr = payload.readUTF();
                        me = login(usr, payload.readUTF(), out, room);
                        if (me == null && !ApiServer.isBanned(usr)) return;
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
                    case OP_PLAY:
                        play(me, payload.readByte(), payload.readShort(), payload.readShort());
                        break;
                    case OP_MOVE:
                        move(me, payload.readShort(), payload.readInt(), payload.readUTF());
                        break;
                    case OP_TABLE_OP:
                        tableOp(me, payload.readByte(), payload.readShort(), payload.readShort());
                        break;
                    case OP_SERVICE:
                        service(me, payload.readByte(), payload.readShort());
                        break;
                    case OP_INVITE:
                        invite(me, payload.readByte(), payload.readShort(), payload.readShort());
                        break;
                    case OP_FINGER:
                        finger(me, payload.readShort());
                        break;
                    case OP_GET_PROGRESS:
                        progress(tables.get((int) payload.readShort()), me);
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

    private static synchronized Member login(String usr, String session, DataOutputStream out, int room) throws IOException {
        if (!usr.equals(ApiServer.userOf(session))) {
            send(out, TYPE_ERROR, new byte[] {0, 5}); // LOGIN_NONEXIST
            return null;
        }
        if (ApiServer.isBanned(usr)) {
            send(out, TYPE_ERROR, new byte[] {0, 6}); // LOGIN_BANNED
            return null;
        }
        Member me = new Member(nextPid++, usr, out, room);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeShort(me.pid);
        data.writeInt(0);
        send(out, TYPE_YOU_ARE, bytes.toByteArray());
        send(out, TYPE_JOIN, join(me, false));
        command(me, COMMAND_RECONNECTION_TIME, me.pid, -1, reconnectionSeconds);
        Member old = null;
        for (Member other : room(room)) {
            if (other.name.equals(usr)) {
                old = other;
                continue;
            }
            send(out, TYPE_JOIN, join(other, false));
            if (other.out != null) send(other.out, TYPE_JOIN, join(me, true));
        }
        members.put(me.pid, me);
        if (old != null) takeOver(old, me);
        for (Table table : tables.values()) {
            if (table.room != room) continue;
            announce(table, out);
            if (table.seats.contains(me.pid)) progress(table, me);
        }
        send(out, TYPE_MONEY, money(me.pid, ApiServer.balanceOf(usr), 0));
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
            if (table.seats.get(seat) == null) continue;
            bytes.reset();
            data.writeShort(table.tid);
            data.writeByte(seat);
            data.writeShort(table.seats.get(seat));
            send(out, TYPE_TABLE_PLAYER, bytes.toByteArray());
        }
    }

    /** A new table (table id -1) gets the next id, its creator as owner in seat 0, and is announced to everyone. */
    private static synchronized void createTable(Member me, int tid, byte[] options) throws IOException {
        if (tid != -1) {
            changeOptions(me, tables.get(tid), options);
            return;
        }
        Table table = new Table(nextTid++, options, me.pid, me.room);
        table.seats.add(me.pid);
        tables.put(table.tid, table);
        for (Member other : room(table.room)) {
            if (other.out != null) announce(table, other.out);
        }
    }

    /** Lobby chat goes to the whole room, table chat to the players at that table; both with the plain colour. */
    private static synchronized void chat(Member me, int mode, int tid, String text) throws IOException {
        if (mode >= 0) {
            privateLine(me, members.get(mode), tid, text);
            return;
        }
        Table table = tables.get(tid);
        if (mode != MESSAGE_ALL && (mode != MESSAGE_TABLE || table == null)) return;
        byte[] line = line(mode, me, tid, text);
        for (Member other : room(me.room)) {
            if (other.out != null && (mode == MESSAGE_ALL || table.seats.contains(other.pid))) {
                send(other.out, TYPE_MESSAGE, line);
            }
        }
    }

    /** A chat line as the clients get it: its type (mode), the sender, the table, the text and its colour. */
    private static byte[] line(int type, Member from, int tid, String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeByte(type);
        data.writeShort(from.pid);
        data.writeShort(tid);
        data.writeUTF(text);
        data.writeUTF("0x000000");
        return bytes.toByteArray();
    }

    /** A private line (the mode is the addressee's pid) goes to that player only, and back to its sender as its own. */
    private static void privateLine(Member me, Member to, int tid, String text) throws IOException {
        if (to == null || to.out == null) return;
        send(to.out, TYPE_MESSAGE, line(MESSAGE_INDIV, me, tid, text));
        send(me.out, TYPE_MESSAGE, line(MESSAGE_YOU, me, tid, text));
    }

    /**
     * A player who asks to play (or accepts an invitation) sits in the table's next playing seat, a watcher in
     * the next watcher seat, which everyone is told; a full or barred table refuses. A leaver's seat is freed.
     */
    private static synchronized void joinTable(Member me, int tid, int mode) throws IOException {
        Table table = tables.get(tid);
        if (table == null) return;
        if (mode == JOIN_LEAVE) {
            if (table.moves != null && isPlaying(table, me.pid)) endGame(table, me.pid, me.pid, WIN_LEAVE);
            rise(table, me.pid);
            return;
        }
        // a watcher may sit down to play; nobody holds two seats
        int now = table.seats.indexOf(me.pid);
        if (mode != JOIN_PLAY && mode != JOIN_WATCH && mode != JOIN_INVITED || now >= 0 && (mode == JOIN_WATCH || isPlaying(table, me.pid))) return;
        if (table.barred.contains(me.name)) {
            send(me.out, TYPE_ERROR, new byte[] {1, 20}); // TABLE_BANNED
            return;
        }
        int first = mode == JOIN_WATCH ? playingSeats(table) : 0;
        int end = mode == JOIN_WATCH ? WATCHER_SEATS_END : playingSeats(table);
        int seat = first;
        while (seat < end && seat < table.seats.size() && table.seats.get(seat) != null) seat++;
        if (seat >= end) {
            send(me.out, TYPE_ERROR, new byte[] {1, 6}); // FULL
            return;
        }
        while (table.seats.size() <= seat) table.seats.add(null);
        if (now >= 0) table.seats.set(now, null);
        table.seats.set(seat, me.pid);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeShort(tid);
        data.writeByte(seat);
        data.writeShort(me.pid);
        for (Member other : room(table.room)) {
            if (other.out != null) send(other.out, TYPE_TABLE_PLAYER, bytes.toByteArray());
        }
        if (mode != JOIN_WATCH && table.moves == null) command(me, COMMAND_START_BUTTON_VISIBLE, me.pid, tid, 1);
        // a watcher who comes while a game runs is told so, as the players were; it then asks for the moves so far
        if (mode == JOIN_WATCH && table.moves != null) send(me.out, TYPE_GAME, game(table.seats.get(0), tid, GAME_START));
    }

    /**
     * A player who quits or whose connection drops leaves the tables and the room; one who plays a game keeps
     * the seat, and the others at that table are told to wait for a new login (a login may come first).
     */
    private static synchronized void leave(Member me) {
        if (members.get(me.pid) != me) return;
        boolean inGame = false;
        for (Table table : tables.values()) {
            if (table.moves == null || !isPlaying(table, me.pid)) continue;
            inGame = true;
            me.droppedSince = System.currentTimeMillis();
            for (Integer pid : table.seats) {
                if (pid != null && pid != me.pid) command(members.get(pid), COMMAND_POSTPONE, me.pid, table.tid, 0);
            }
        }
        if (inGame) return;
        for (Table table : new ArrayList<>(tables.values())) {
            rise(table, me.pid);
        }
        members.remove(me.pid);
        for (Member other : room(me.room)) {
            if (other.out != null) send(other.out, TYPE_LEAVE, new byte[] {(byte) (me.pid >> 8), (byte) me.pid, 0});
        }
    }

    /** A new login of a user still in the room: the new pid takes the old one's seats, and the old one leaves. */
    private static void takeOver(Member old, Member me) throws IOException {
        for (Table table : tables.values()) {
            int seat = table.seats.indexOf(old.pid);
            if (seat < 0) continue;
            table.seats.set(seat, me.pid);
            if (table.started.remove(old.pid)) table.started.add(me.pid);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            data.writeShort(table.tid);
            data.writeByte(seat);
            data.writeShort(me.pid);
            for (Member other : room(me.room)) {
                if (other == me || other.out == null) continue;
                if (old.droppedSince > 0 && table.seats.contains(other.pid)) command(other, COMMAND_R_STOP, old.pid, table.tid, 0);
                send(other.out, TYPE_TABLE_PLAYER, bytes.toByteArray());
            }
            if (table.owner == old.pid) {
                table.owner = me.pid;
                tellOwner(table);
            }
        }
        old.droppedSince = 0;
        members.remove(old.pid);
        for (Member other : room(me.room)) {
            if (other != me && other.out != null) send(other.out, TYPE_LEAVE, new byte[] {(byte) (old.pid >> 8), (byte) old.pid, 0});
        }
    }

    /** Frees the player's seat at the table, telling everyone; the next seated player becomes owner, an empty table closes. */
    private static void rise(Table table, int pid) {
        int seat = table.seats.indexOf(pid);
        if (seat < 0) return;
        table.seats.set(seat, null);
        table.started.remove(pid);
        for (Member other : room(table.room)) {
            if (other.out != null) {
                send(other.out, TYPE_TABLE_LEAVE, new byte[] {(byte) (table.tid >> 8), (byte) table.tid, (byte) seat,
                        (byte) (pid >> 8), (byte) pid});
            }
        }
        Integer next = table.seats.stream().filter(p -> p != null).findFirst().orElse(null);
        if (next == null) {
            tables.remove(table.tid);
        } else if (table.owner == pid) {
            table.owner = next;
            tellOwner(table);
        }
    }

    private static void tellOwner(Table table) {
        byte[] own = {(byte) (table.tid >> 8), (byte) table.tid, (byte) (table.owner >> 8), (byte) table.owner};
        for (Member other : room(table.room)) {
            if (other.out != null) send(other.out, TYPE_TABLE_OWN, own);
        }
    }

    /** The owner's new options for the table are stored and sent to everyone. */
    private static void changeOptions(Member me, Table table, byte[] options) throws IOException {
        if (table == null) return;
        if (table.owner != me.pid) {
            send(me.out, TYPE_ERROR, new byte[] {1, 5}); // NOT_CREATOR
            return;
        }
        table.options = options;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeShort(table.tid);
        data.write(options);
        for (Member other : room(table.room)) {
            if (other.out != null) send(other.out, TYPE_TABLE_OPT, bytes.toByteArray());
        }
    }

    /** The owner bars a player, whose seat is freed; a claim or abort once a dropped player's time is over ends the game. */
    private static synchronized void tableOp(Member me, int mode, int tid, int pid) throws IOException {
        Table table = tables.get(tid);
        if (table == null) return;
        if (mode == OP_BAR && table.owner == me.pid && members.containsKey(pid)) {
            table.barred.add(members.get(pid).name);
            if (table.moves != null && isPlaying(table, pid)) endGame(table, pid, me.pid, WIN_LEAVE);
            rise(table, pid);
            return;
        }
        Member gone = droppedAt(table);
        if (gone == null || !isPlaying(table, me.pid) || !waitedOut(gone)) return;
        if (mode == OP_WIN_R || mode == OP_WIN_PM) {
            endGame(table, gone.pid, me.pid, WIN_LEAVE);
        } else if (mode == OP_ABORT_R || mode == OP_ABORT_PM) {
            table.moves = null;
            refund(table);
            toTable(table, TYPE_GAME, game(me.pid, tid, GAME_BREAK));
        } else {
            return;
        }
        gone.droppedSince = 0;
        leave(gone);
    }

    /** Start, resign, an offer to abort and the answers to it. */
    private static synchronized void play(Member me, int cmd, int pid, int tid) throws IOException {
        Table table = tables.get(tid);
        if (table == null || !isPlaying(table, me.pid)) return;
        if (cmd == PLAY_START && table.moves == null) {
            table.started.add(me.pid);
            toTable(table, TYPE_GAME, game(me.pid, tid, GAME_START_PRESSED));
            for (int seat = 0; seat < playingSeats(table); seat++) {
                if (seat >= table.seats.size() || !table.started.contains(table.seats.get(seat))) return;
            }
            table.started.clear();
            table.moves = new ArrayList<>();
            table.abortOffer = -1;
            table.fee = (table.options[0] << 8 | table.options[1] & 0xFF) / 2.0;
            for (int seat = 0; seat < playingSeats(table) && table.fee > 0; seat++) {
                pay(members.get(table.seats.get(seat)), -table.fee, "Table " + (tid + 1) + ": fee", MONEY_START);
            }
            toTable(table, TYPE_GAME, game(table.seats.get(0), tid, GAME_START));
        } else if (cmd == PLAY_RESIGN && table.moves != null) {
            endGame(table, me.pid, me.pid, WIN_RESIGN);
        } else if (cmd == PLAY_ABORT && table.moves != null) {
            table.abortOffer = me.pid;
            table.abortAgreed.clear();
            table.abortAgreed.add(me.pid);
            toTable(table, TYPE_GAME, game(me.pid, tid, GAME_OFFER_ABORT));
        } else if (cmd == PLAY_ABORT_OK && table.moves != null && pid == table.abortOffer) {
            table.abortAgreed.add(me.pid);
            for (int seat = 0; seat < playingSeats(table); seat++) {
                if (seat < table.seats.size() && !table.abortAgreed.contains(table.seats.get(seat))) return;
            }
            table.moves = null;
            refund(table);
            toTable(table, TYPE_GAME, game(pid, tid, GAME_BREAK));
        } else if (cmd == PLAY_REFUSED && pid == table.abortOffer && members.containsKey(pid)) {
            table.abortOffer = -1;
            send(members.get(pid).out, TYPE_GAME, game(me.pid, tid, GAME_REFUSED));
        }
    }

    /** A seated player's move (the engine's JSON, CONTINUE too) goes as it is to everyone else at the table. */
    private static synchronized void move(Member me, int tid, int time, String move) throws IOException {
        Table table = tables.get(tid);
        if (table == null || !isPlaying(table, me.pid)) return;
        if (table.moves != null) table.moves.add(move);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeShort(me.pid);
        data.writeShort(tid);
        data.writeInt(time);
        data.writeUTF(move);
        for (Integer pid : table.seats) {
            if (pid != null && pid != me.pid && members.containsKey(pid)) send(members.get(pid).out, TYPE_MOVE, bytes.toByteArray());
        }
    }

    /** A running game's state to a player at its table: the moves so far, as a JSON array. */
    private static synchronized void progress(Table table, Member me) throws IOException {
        if (table == null || table.moves == null) return;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeByte(0);
        data.writeShort(table.tid);
        data.writeByte(0);
        data.writeByte(0);
        data.writeUTF("[" + String.join(",", table.moves) + "]");
        send(me.out, TYPE_GAME_PROGRESS, bytes.toByteArray());
    }

    /** The answers of a player waiting for a dropped one: time is up (the choice is enabled once it is), or wait again. */
    private static synchronized void service(Member me, int type, int tid) {
        Table table = tables.get(tid);
        Member gone = table == null ? null : droppedAt(table);
        if (gone == null) return;
        if (type == SERVICE_R_TIMO && waitedOut(gone)) command(me, COMMAND_R_ENABLE, gone.pid, tid, 0);
        if (type == SERVICE_R_WAIT || type == SERVICE_PM_WAIT) command(me, COMMAND_R_WAIT, gone.pid, tid, 0);
    }

    /**
     * An invitation to one player or to everyone not at the table, or a decline to the table's owner. One player
     * invited to table -1 (from the lobby chat) is invited to the inviter's own table.
     */
    private static synchronized void invite(Member me, int type, int pid, int tid) {
        if (tid == -1 && type == INVITE_IND) {
            tid = tables.values().stream().filter(t -> t.seats.contains(me.pid)).mapToInt(t -> t.tid).findFirst().orElse(-1);
        }
        Table table = tables.get(tid);
        if (table == null) return;
        byte[] invite = {(byte) type, (byte) (tid >> 8), (byte) tid};
        for (Member other : room(table.room)) {
            boolean to = type == INVITE_ALL ? !table.seats.contains(other.pid)
                    : type == INVITE_DECLINE ? other.pid == table.owner : type == INVITE_IND && other.pid == pid;
            if (to && other != me && other.out != null) send(other.out, TYPE_INVITE, invite);
        }
    }

    /**
     * A player's country (FINGER: the code and name of the one the account registered), then statistics (STAT:
     * the games played here and the rating), whose arrival refreshes the profile.
     */
    private static synchronized void finger(Member me, int pid) throws IOException {
        Member player = members.get(pid);
        if (player == null) return;
        int[] record = records.getOrDefault(player.name, new int[3]);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        String country = ApiServer.countryOf(player.name);
        data.writeShort(pid);
        data.writeUTF(country);
        data.writeUTF(country.isEmpty() ? "" : new Locale("", country).getDisplayCountry(Locale.US));
        send(me.out, TYPE_FINGER, bytes.toByteArray());
        bytes.reset();
        data.writeShort(pid);
        data.writeLong(ApiServer.userIdOf(player.name)); // user id
        int[] stat = new int[19];
        stat[0] = ApiServer.statusOf(player.name);
        stat[5] = record[0];
        stat[6] = record[1];
        stat[7] = record[2];
        stat[10] = rating(player.name);
        for (int value : stat) data.writeInt(value);
        send(me.out, TYPE_STAT, bytes.toByteArray());
    }

    private static int rating(String name) {
        return ratings.getOrDefault(name, START_RATING);
    }

    /** The game ends with the loser out: WIN (WIN2 for several winners) to the table, then END; the records count it. */
    private static void endGame(Table table, int loser, int actor, int reason) throws IOException {
        List<Integer> winners = new ArrayList<>();
        for (int seat = 0; seat < playingSeats(table) && seat < table.seats.size(); seat++) {
            Integer pid = table.seats.get(seat);
            if (pid == null || !members.containsKey(pid)) continue;
            if (pid != loser) winners.add(pid);
            int[] record = records.computeIfAbsent(members.get(pid).name, name -> new int[3]);
            record[0]++;
            record[pid == loser ? 2 : 1]++;
        }
        // a rated table (TableOptions: cost, time, min and max points, invite only, no watchers, rated) moves the
        // ratings as the ladder does (Elo): each winner takes from the loser by the loser's rating before the game
        if (table.options[10] != 0 && members.containsKey(loser)) {
            String lost = members.get(loser).name;
            int before = rating(lost);
            for (int pid : winners) {
                String won = members.get(pid).name;
                int change = LadderServer.eloChange(rating(won), before);
                ratings.put(won, rating(won) + change);
                ratings.put(lost, rating(lost) - change);
            }
        }
        // the winners share what the table took; WIN carries each one's share in half tickets, as the table's cost
        double share = winners.isEmpty() ? 0 : Math.round(table.fee * playingSeats(table) * 100 / winners.size()) / 100.0;
        table.fee = 0;
        for (int pid : winners) {
            if (share > 0) pay(members.get(pid), share, "Table " + (table.tid + 1) + ": won", MONEY_WIN);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeByte(reason);
        if (winners.size() == 1) {
            data.writeShort(table.tid);
            data.writeShort(winners.get(0));
        } else {
            data.writeByte(winners.size());
            for (int pid : winners) data.writeShort(pid);
            data.writeShort(table.tid);
        }
        data.writeShort((int) Math.round(share * 2));
        toTable(table, winners.size() == 1 ? TYPE_WIN : TYPE_WIN2, bytes.toByteArray());
        table.moves = null;
        toTable(table, TYPE_GAME, game(actor, table.tid, GAME_END));
    }

    /** An aborted game gives each player at the table the fee back. */
    private static void refund(Table table) throws IOException {
        for (int seat = 0; seat < playingSeats(table) && table.fee > 0; seat++) {
            Integer pid = table.seats.get(seat);
            if (pid == null || !members.containsKey(pid)) continue;
            pay(members.get(pid), table.fee, "Table " + (table.tid + 1) + ": fee back", MONEY_ABORT);
        }
        table.fee = 0;
    }

    /** Moves tickets on or off a player's account (ApiServer: a statement row) and tells the player the new balance. */
    private static void pay(Member member, double tickets, String description, int type) throws IOException {
        double balance = ApiServer.pay(member.name, tickets, description);
        if (member.out != null) send(member.out, TYPE_MONEY, money(member.pid, balance, type));
    }

    /** MONEY: the player, the tickets on the account, the message type. */
    private static byte[] money(int pid, double balance, int type) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeShort(pid);
        data.writeFloat((float) balance);
        data.writeShort(type);
        return bytes.toByteArray();
    }

    /** GAME: acting player, table, action, no data. */
    private static byte[] game(int pid, int tid, int action) {
        return new byte[] {(byte) (pid >> 8), (byte) pid, (byte) (tid >> 8), (byte) tid, (byte) (action >> 8), (byte) action, 0};
    }

    /** COMMAND to one player: command, player concerned, table, parameter. */
    private static void command(Member to, int cmd, int pid, int tid, int param) {
        if (to == null || to.out == null) return;
        send(to.out, TYPE_COMMAND, new byte[] {(byte) cmd, (byte) (pid >> 8), (byte) pid, (byte) (tid >> 8), (byte) tid,
                (byte) (param >> 24), (byte) (param >> 16), (byte) (param >> 8), (byte) param});
    }

    private static void toTable(Table table, int type, byte[] payload) {
        for (Integer pid : table.seats) {
            Member member = pid == null ? null : members.get(pid);
            if (member != null && member.out != null) send(member.out, type, payload);
        }
    }

    /** The members in a room. */
    private static List<Member> room(int room) {
        List<Member> in = new ArrayList<>();
        for (Member member : members.values()) {
            if (member.room == room) in.add(member);
        }
        return in;
    }

    private static boolean isPlaying(Table table, int pid) {
        int seat = table.seats.indexOf(pid);
        return seat >= 0 && seat < playingSeats(table);
    }

    /** The player at the table whose connection dropped mid-game, or null. */
    private static Member droppedAt(Table table) {
        for (Integer pid : table.seats) {
            Member member = pid == null ? null : members.get(pid);
            if (member != null && member.droppedSince > 0) return member;
        }
        return null;
    }

    /** Whether the reconnection time of a player whose connection dropped is over. */
    private static boolean waitedOut(Member gone) {
        return System.currentTimeMillis() - gone.droppedSince >= reconnectionSeconds * 1000L;
    }

    /** Playing seats: the options' playersNumber (Red mahjong), else 4 (Hong Kong and Riichi). */
    private static int playingSeats(Table table) {
        Matcher number = PLAYERS_NUMBER.matcher(new String(table.options, StandardCharsets.ISO_8859_1));
        return number.find() ? Integer.parseInt(number.group(1)) : PLAYING_SEATS;
    }

    /** JOIN: pid, name, rating, the account's status flags, joined now, away, its avatar (1..30 a stock one, -1 its picture), gender. */
    private static byte[] join(Member member, boolean joinedNow) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream join = new DataOutputStream(bytes);
            join.writeShort(member.pid);
            join.writeUTF(member.name);
            join.writeShort(rating(member.name));
            join.writeInt(ApiServer.statusOf(member.name));
            join.writeBoolean(joinedNow);
            join.writeBoolean(false);
            join.writeShort(ApiServer.avatarOf(member.name));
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
