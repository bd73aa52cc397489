/*
 * Keeps one TCP connection to the game server alive and routes all traffic through it: a
 * SocketThread opens the socket and runs its own Looper, and every read and write happens inside
 * that thread's loopHandler in response to READ, WRITE, PING, QUIT and STOP messages. Main-thread
 * timers drive the thread: ReadTimer posts READ every 500 ms, and PingTimer posts a ping and
 * checks how long ago the last packet arrived. Each incoming frame is split off on the socket
 * thread and handed to the Receiver on the main thread. Socket failures are posted back to the
 * main thread, which either reconnects or shuts down, with the shutdowns array capping how often
 * reconnects are tried. User and session must be set before connect, and going to the background
 * schedules an idle disconnect.
 */
package com.syvavex.base.data.network;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.Game;
import com.syvavex.base.R;
import com.syvavex.base.domain.helpers.SendMessageHelper;
import com.syvavex.base.domain.managers.ConnectManager;
import com.syvavex.base.game.model.NotificationService;
import com.syvavex.base.listeners.OnServerIssuesListener;
import com.syvavex.base.listeners.TCPClientActionProvider;
import com.syvavex.base.listeners.TCPClientEventListener;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.misc.DataProvider;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.InviteType;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.Tournament;
import com.zenberel.utils.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;

/**
 * Registers itself in the constructor as an activity-change listener, so foreground and background
 * transitions cancel or schedule disconnectRunnable.
 */
public class TCPClient implements BaseActivity.OnCurrentActivityChangedListener {

    /**
     * Indexed by a 4-bit value from 0 to 15 in bytesToHex.
     */
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * 5 * 60 * 1000 = 300,000 ms, the delay before disconnectRunnable runs once the app is in the
     * background.
     */
    private static final int IDLE_TIMEOUT_MS = 5 * 60 * 1000;
    /**
     * Static and bound to the main looper, so every instance shares it; timers, listener callbacks
     * and packet dispatch all run on it.
     */
    private static Handler mainLoopHandler = new Handler(Looper.getMainLooper());
    /**
     * Read each time PingTimer schedules its next run, so a value set through setPingInterval
     * takes effect from the following run.
     */
    private static long pingInterval = 12 * 1000; // 12 seconds
    /**
     * Static, so listeners registered through any instance are notified by every instance; lists
     * are walked by index in registration order.
     */
    private static List<OnServerIssuesListener> onServerIssuesListeners = new ArrayList<>();
    private static List<TCPClientEventListener> tcpClientEventListener = new ArrayList<>();
    protected LinkedList<OutgoingMessage> outgoingMessages = new LinkedList<>();
    private SendMessageHelper messageHelper = SendMessageHelper.Companion.getInstance(this);
    /**
     * The action provider forwards each of its four calls unchanged to messageHelper, letting
     * DataProvider send messages through this client.
     */
    private DataProvider dataProvider = new DataProvider(this, new TCPClientActionProvider() {
        @Override
        public void sendAlive(byte status) {
            messageHelper.sendAlive(status);
        }

        @Override
        public void sendInvite(int pid, int status, InviteType inviteType) {
            messageHelper.sendInvite(pid, status, inviteType);
        }

        @Override
        public void sendLagMode(LagMode mode, int pid, int msec, long id) {
            messageHelper.sendLagMode(mode, pid, msec, id);
        }

        @Override
        public void sendJoinTable(int tid, SendMessageHelper.JoinMode secret) {
            messageHelper.sendJoinTable(tid, secret);
        }
    });
    /**
     * Created in SocketThread.run and nulled by shutdownConnection or a failed connect; connect
     * starts a new thread only while it is null.
     */
    private Socket socket;
    private String usr;
    private String session;
    private String sessionHost;
    private int sessionPort;

    private int id;

    /**
     * The most recently scheduled delayed dice send; sendDice cancels it before scheduling or
     * sending again.
     */
    private SendDiceRunnable delayedDice;
    private SocketThread socketThread;

    private PingTimer pingTimer;
    private ReadTimer readTimer;

    /**
     * Set by reconnect; PingTimer compares against it to choose between another reconnect and
     * giving up.
     */
    private long lastReconnectionAttempt;
    /**
     * Updated for every frame read and reset by connect, so idle time is measured from the newest
     * packet or the connection start.
     */
    private long lastReceivedPacketTimestamp;
    /**
     * Limits lag requests from PingTimer to one per 5 seconds.
     */
    private long lastLagCheckTimestamp;
    protected Timer serverTimeoutTimer;

    /**
     * Times of the three most recent socket errors, oldest at index 0; all start at zero, so
     * cannotReconnect stays false until three errors have been recorded.
     */
    private long[] shutdowns = new long[3];

    /**
     * While the current player is playing at a table whose game is in progress, re-posts itself
     * every 30 seconds instead of disconnecting, so an idle disconnect waits for the game to
     * finish.
     */
    private Runnable disconnectRunnable = new Runnable() {
        @Override
        public void run() {
            if (dataProvider != null) {
                BaseTable table = dataProvider.getMyTable();
                Player currentPlayer = dataProvider.getCurrentPlayer();

                if (table != null && currentPlayer != null && currentPlayer.isPlaying(table) && table.getGameState().isGameInProgress()) {
                    mainLoopHandler.postDelayed(disconnectRunnable, 1000 * 30);
                    return;
                }
            }
            Log.i("Application was in background for 300 seconds, disconnecting tcp...");
            disconnect();
        }
    };

    public TCPClient(int id) {
        this.id = id;
        BaseActivity.addOnCurrentActivityChangedListener(this);
    }

    public int getId() {
        return id;
    }

    /**
     * Produces two uppercase hex characters per byte, high nibble first: byte -1 masks to 255,
     * giving 15 and 15 and so "FF"; byte 10 gives "0A".
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Builds a 3-byte payload of type byte 20 and tid as a 16-bit short, for example tid 5 gives
     * 20, 0, 5, and hands it to the socket thread as WRITE; writePacket adds the version byte. Any
     * exception, including a null socketThread when not connected, is swallowed and nothing is
     * sent.
     */
    public void sendGetGameProgress(int tid) {
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(byteOut);

            out.writeByte(20);
            out.writeShort(tid);

            Message msg = Message.obtain(socketThread.loopHandler, SocketThread.WRITE, byteOut.toByteArray());
            socketThread.loopHandler.sendMessage(msg);

            out.close();
        } catch (Exception e) {
        }
    }

    /**
     * Shifts the entries one slot toward index 0, dropping the oldest, and stores the current time
     * at index 2.
     */
    private void addShutdown() {
        long currentTimeMillis = System.currentTimeMillis();
        shutdowns[0] = shutdowns[1];
        shutdowns[1] = shutdowns[2];
        shutdowns[2] = currentTimeMillis;
    }

    // True only when all of the last three shutdowns happened within 30 seconds
    private boolean cannotReconnect() {
        // Example: errors 25, 15 and 5 seconds ago give true; if the oldest was 40 seconds ago the
        // loop returns false at index 0.
        long currentTimeMillis = System.currentTimeMillis();
        for (int i = 0; i < 3; i++) {
            if (currentTimeMillis - shutdowns[i] > 30 * 1000) {
                return false;
            }
        }
        return true;
    }

    public void registerOnErrorListener(OnServerIssuesListener listener) {
        onServerIssuesListeners.add(listener);
    }

    public void unregisterOnErrorListener(OnServerIssuesListener listener) {
        onServerIssuesListeners.remove(listener);
    }

    /**
     * Calls each registered OnServerIssuesListener in the order it was added.
     */
    protected void serverErrorOccurred(ConnectManager.NetworkError networkError) {
        if (onServerIssuesListeners != null)
            for (int i = 0; i < onServerIssuesListeners.size(); i++) {
                onServerIssuesListeners.get(i).onErrorOccurred(networkError);
            }
    }

    protected void showClientMessage(String title, String message) {
        if (onServerIssuesListeners != null)
            for (int i = 0; i < onServerIssuesListeners.size(); i++) {
                onServerIssuesListeners.get(i).showClientMessage(title, message);
            }
    }

    private void serverConnectionLost() {
        if (onServerIssuesListeners != null)
            for (int i = 0; i < onServerIssuesListeners.size(); i++) {
                onServerIssuesListeners.get(i).onConnectionLost();
            }
    }

    public void registerOnEventListener(TCPClientEventListener listener) {
        tcpClientEventListener.add(listener);
    }

    public void unregisterOnEventListener(TCPClientEventListener listener) {
        tcpClientEventListener.remove(listener);
    }

    protected void canCloseProgressDialog() {
        if (tcpClientEventListener != null)
            for (int i = 0; i < tcpClientEventListener.size(); i++) {
                tcpClientEventListener.get(i).canCloseProgressDialog();
            }
    }


    /**
     * Runs on the main thread once the socket thread has its handler. It tells listeners the
     * connection exists, sends the locale when the application asks for it, then login with usr
     * and session, then identification, and only then starts the ping and read timers on the main
     * handler.
     */
    public void onConnectionReady() {

        if (onServerIssuesListeners != null)
            for (int i = 0; i < onServerIssuesListeners.size(); i++) {
                onServerIssuesListeners.get(i).onConnectionEstablished();
            }

        if (BaseApplication.getInstance().isNeedSendLocaleToSerever())
            messageHelper.sendLocale();
        messageHelper.sendLogin(usr, session);
        messageHelper.sendIdentification();

        pingTimer = new PingTimer();
        pingTimer.start(mainLoopHandler);

        readTimer = new ReadTimer();
        readTimer.start(mainLoopHandler);
    }

    public void setUser(String usr) throws IllegalStateException {
        this.usr = usr;
    }

    public void setSession(String session) throws IllegalStateException {
        this.session = session;
    }

    public void setHost(String host, int port) throws IllegalStateException {
        this.sessionHost = host;
        this.sessionPort = port;
    }

    public DataProvider getDataProvider() {
        return dataProvider;
    }

    public Handler getMainLoopHandler() {
        return mainLoopHandler;
    }

    /**
     * Returns null once the thread has finished running, which lets the timers skip a dead
     * connection.
     */
    public SocketThread getSocketThread() {
        return socketThread != null && socketThread.isAlive() ? socketThread : null;
    }

    /**
     * True as soon as a SocketThread object exists, before its socket has connected; it becomes
     * false after shutdownConnection or a failed connect.
     */
    public boolean isConnected() {
        return socketThread != null;
    }

    public boolean isSessionSet() {
        return !TextUtils.isEmpty(session);
    }

    public boolean isUserSet() {
        return !TextUtils.isEmpty(usr);
    }

    /**
     * Only validates state and starts the thread; the socket connects asynchronously, and a
     * failure there reaches listeners through serverConnectionLost rather than as an exception
     * from this method. When a socket already exists the call does nothing.
     */
    public void connect() throws IllegalStateException, UnknownHostException, IOException {
        if (!isUserSet())
            throw new IllegalStateException("User must be set before connecting tcp client");

        if (!isSessionSet())
            throw new IllegalStateException("Session must be set before connecting tcp client");
        if (socket == null) {
            Log.d("Starting tcp client");

            // Reset here so PingTimer does not measure idle time from a previous connection.
            lastReceivedPacketTimestamp = System.currentTimeMillis();
            socketThread = new SocketThread();
            socketThread.start();
        }
    }

    public void connectToTournament(Tournament tournament) {
        // Set before reconnecting because SocketThread.run picks the tournament room host and port
        // over the session host when a tournament is set.
        dataProvider.setTournament(tournament);
        forceReconnect();
    }

    public void leaveTournamentRoom() {
        dataProvider.setTournament(null);
        forceReconnect();
    }

    /**
     * Clears the host and tournament before shutting down; unlike disconnect it does not send a
     * quit message.
     */
    public void logout() {
        sessionHost = null;
        sessionPort = 0;
        dataProvider.setTournament(null);
        shutdownConnection();
    }

    private void resetTimers() {
        if (pingTimer != null) {
            pingTimer.stop();
            pingTimer = null;
        }
        if (readTimer != null) {
            readTimer.stop();
            readTimer = null;
        }
    }

    /**
     * Sends quit and resets data but does not close the socket itself.
     */
    public void disconnect() {
        messageHelper.sendQuit();
        dataProvider.resetState();
    }

    public boolean isSessionActive() {
        return usr != null && session != null;
    }

    /**
     * Resets data, returns the user to MainHallActivity if another activity is showing, stops the
     * timers, asks the socket thread to stop and closes the socket. If socketThread or socket is
     * null, the exception is only logged; the timers are already reset by then because resetTimers
     * runs first.
     */
    protected void shutdownConnection() {
        Log.d("Shutting down tcp client");
        dataProvider.resetState();

        final BaseActivity activity = BaseActivity.getCurrentActivity();
        if (activity != null) {
            if (!activity.getClass().equals(MainHallActivity.class)) {
                startMainHallActivity();
            }
        }

        try {
            resetTimers();
            // STOP makes the socket thread quit its Looper so run() returns; closing the socket
            // afterwards makes any blocking read on it fail.
            Message msg = Message.obtain(socketThread.loopHandler, SocketThread.STOP);
            socketThread.loopHandler.sendMessage(msg);
            socket.close();
            socketThread = null;
            socket = null;
        } catch (Exception e) {
            if (Log.LOG_ENABLED) {
                Log.e("Cannot shutdown connection");
                e.printStackTrace();
            }
        }
    }

    protected void startMainHallActivity() {
        BaseActivity currentActivity = BaseActivity.getCurrentActivity();
        if (currentActivity != null) {
            Intent intent = new Intent(currentActivity, MainHallActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings an existing MainHallActivity to the front and
            // finishes the activities above it, instead of stacking a new instance.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            currentActivity.startActivity(intent);
        }
    }

    /**
     * When the current player sits at a table, that table's game state is reset first, with the
     * notification stopped if the player was only watching, and the user is sent to the main hall.
     * The attempt time is recorded before shutdown and connect; connect throws
     * IllegalStateException if user or session has been cleared.
     */
    public void reconnect() throws IllegalStateException, UnknownHostException, IOException {
        Player currentPlayer = dataProvider.getCurrentPlayer();
        if (currentPlayer != null) {
            BaseTable table = currentPlayer.getTable();
            if (table != null) {
                if (table.getGameState().imWatching())
                    hideNotification();
                table.resetGameState();
                startMainHallActivity();
            }
        }

        lastReconnectionAttempt = System.currentTimeMillis();
        shutdownConnection();
        connect();
    }

    /**
     * Same shutdown and connect as reconnect, without touching the table or
     * lastReconnectionAttempt; any failure is only logged.
     */
    private void forceReconnect() {
        try {
            shutdownConnection();
            connect();
        } catch (Exception e) {
            if (Log.LOG_ENABLED) {
                Log.e("Force reconnect failed!");
                e.printStackTrace();
            }
        }
    }

    public void testConnectionError() {
        onConnectionError(new Exception("test"));
    }

    /**
     * Runs the same steps as connectionBroken but shows the lost-connection text.
     */
    public void testConnectionFailure() {
        shutdownConnection();
        serverConnectionLost();
        showClientMessage(BaseApplication.getInstance().getString(R.string.error), BaseApplication.getInstance().getString(R.string.lost_connection));
        hideNotification();
    }

    /**
     * Tries a full reconnect; if that throws, listeners first get connection lost and the
     * broken-connection message, then RECONNECT_ERROR.
     */
    private void onConnectionError(Exception e) {
        Log.w("Connection error, attempting reconnect. " + e.getMessage());
        try {
            reconnect();
        } catch (Exception e1) {
            if (Log.LOG_ENABLED) {
                Log.e("Cannot reconnect!");
                e1.printStackTrace();
            }
            connectionBroken();
            serverErrorOccurred(ConnectManager.NetworkError.RECONNECT_ERROR);
        }
    }

    private void connectionBroken() {
        shutdownConnection();
        serverConnectionLost();
        showClientMessage(BaseApplication.getInstance().getString(R.string.error), BaseApplication.getInstance().getString(R.string.broken_connection));
        hideNotification();
    }

    /**
     * Cancels any pending delayed send first, so only the latest call takes effect: sendDice(p, t,
     * 500) followed within 500 ms by sendDice(p, t, 0) sends once, immediately. A delay of zero or
     * less sends at once; a positive delay schedules SendDiceRunnable on the main handler.
     */
    public void sendDice(int pid, int tid, int delay) {
        if (delayedDice != null) {
            mainLoopHandler.removeCallbacks(delayedDice);
        }
        if (delay > 0) {
            delayedDice = new SendDiceRunnable();
            delayedDice.pid = pid;
            delayedDice.tid = tid;
            mainLoopHandler.postDelayed(delayedDice, delay);
            return;
        }
        messageHelper.sendDice(pid, tid);
    }

    public void addOutgoingMessages(int to, String message) {
        // Requires a current player, since its pid becomes the sender.
        outgoingMessages.add(new OutgoingMessage(dataProvider.getCurrentPlayer().getPid(), to, message));
    }

    @Override
    public void onActivityDidAppear(AppCompatActivity activity) {
        // Any activity coming to the foreground cancels the pending idle disconnect.
        mainLoopHandler.removeCallbacks(disconnectRunnable);
    }

    /**
     * Each time the app goes to the background, the pending idle disconnect is replaced, so the
     * 5-minute countdown restarts, and a user at a table gets the game's notification service.
     */
    @Override
    public void onActivityDidDisappear() {
        mainLoopHandler.removeCallbacks(disconnectRunnable);
        mainLoopHandler.postDelayed(disconnectRunnable, IDLE_TIMEOUT_MS);
        if (dataProvider != null) dataProvider.showServiceNotification();
    }
    protected void hideNotification() {
        Intent it = new Intent(BaseApplication.getInstance(), NotificationService.class);
        BaseApplication.getInstance().stopService(it);
    }

    protected static class OutgoingMessage {
        final int senderPid;
        final int recieverPid;
        final String text;

        private OutgoingMessage(int senderPid, int recieverPid, String text) {
            this.senderPid = senderPid;
            this.recieverPid = recieverPid;
            this.text = text;
        }
    }

    public enum LagMode {
        LAG_REQ(1), LAG_RES(2);
        public final int value;

        LagMode(int value) {
            this.value = value;
        }
    }

    public enum TableOpMode {
        BAR(7), ABORT_R(8), WIN_R(9), ABORT_PM(10), WIN_PM(11);

        public final int value;

        TableOpMode(int value) {
            this.value = value;
        }
    }

    /**
     * value is the number sent on the wire; codes run 0 to 29 and SKIP uses 50, so value differs
     * from ordinal() for SKIP.
     */
    public enum PlayCommand {
        OK(0),
        RESIGN(1),
        DRAW(2),
        TAKEBACK(3),
        STALEMATE(4),
        REPEAT(5),
        WIN(6),
        RESIGN_CUR(7),
        RESIGN_DBL(8),
        START(9),
        DRAW_OK(10),
        TAKEBACK_OK(11),
        ACTION_REFUSED(12),
        CHECK_TIME(13),
        LOST(14),
        ABORT(15),
        ABORT_OK(16),
        LEAVE_S(17),
        RESTART(18),
        RESTART_OK(19),
        LEAVE(20),
        REVIEW_ABORT(21),
        KNOCK(22),
        CONTINUE(23),
        GET_DICE(24),
        TAKEBACK_NOK(25),
        CHECK_TIME_DR(26),
        RESCUR_OK(27),
        RESDBL_OK(28),
        ABORT_PM(29),
        SKIP(50);

        public final int value;

        PlayCommand(int value) {
            this.value = value;
        }
    }

    /**
     * Static, so it changes the interval for every client's PingTimer at its next scheduling.
     */
    public static void setPingInterval(long newInterval) {
        pingInterval = newInterval;
    }

    /**
     * Everything on the socket runs on this thread: run() connects, then loops on its own Looper,
     * and the handler processes one message at a time, so reads and writes never overlap.
     */
    public class SocketThread extends Thread {
        /**
         * PING and WRITE both write their byte array as a packet; QUIT writes and then posts
         * shutdownConnection to the main thread; STOP quits the Looper; READ drains whatever input
         * is available.
         */
        static final int READ = 1;
        static final int PING = 3;
        static final int STOP = 5;
        public static final int WRITE = 2;
        public static final int QUIT = 4;
        /**
         * Minimum gap in ms between two type-8 packets when the game id is 6.
         */
        private final static int DOMINOES_MIN_DELAY_BETWEEN_MOVES = 1000;
        public Handler loopHandler;
        private DataInputStream istream;
        private DataOutputStream ostream;
        /**
         * -1 means no such packet has been seen yet, so the first one is never delayed.
         */
        private long lastMoveTimestamp = -1;

        public SocketThread() {
        }

        @Override
        public void run() {
            Log.v("Starting socket thread");
            try {
                socket = new Socket();
                // A read that waits 20 seconds without data throws, and the handler's catch then
                // treats it as a connection error; TCP_NODELAY sends small packets without
                // coalescing.
                socket.setSoTimeout(20 * 1000);
                socket.setTcpNoDelay(true);

                Tournament tournament = dataProvider.getTournament();
                // Both targets use a 10-second connect timeout.
                if (tournament != null)
                    socket.connect(new InetSocketAddress(tournament.getRoomHost(), tournament.getRoomPort()), 10000);
                else
                    socket.connect(new InetSocketAddress(sessionHost, sessionPort), 10000);

            } catch (final Exception e) {
                // Clears both fields so connect can start a fresh thread later, then reports the
                // loss on the main thread without trying to reconnect.
                socket = null;
                socketThread = null;
                mainLoopHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        resetTimers();
                        serverConnectionLost();
                    }
                });
                return;
            }

            try {
                istream = new DataInputStream(socket.getInputStream());
                ostream = new DataOutputStream(socket.getOutputStream());

                // Looper.prepare must run before the Handler is created so it binds to this
                // thread; Looper.loop below blocks until STOP or an error quits it.
                Looper.prepare();

                loopHandler = new Handler() {
                    public void handleMessage(Message msg) {
                        // An interrupted thread quits its Looper on the next message instead of
                        // handling it.
                        if (isInterrupted()) {
                            Log.v("Stopping socket thread");
                            Looper.myLooper().quit();
                            return;
                        }

                        try {
                            switch (msg.what) {
                                case PING:
                                    writePacket(((byte[]) msg.obj));
                                    break;
                                case SocketThread.STOP:
                                    Log.v("Stopping socket thread");
                                    Looper.myLooper().quit();
                                    break;
                                case SocketThread.READ:
                                    readPacket();
                                    break;
                                case SocketThread.WRITE:
                                    writePacket((byte[]) (msg.obj));
                                    break;
                                case SocketThread.QUIT:
                                    writePacket((byte[]) (msg.obj));
                                    mainLoopHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            shutdownConnection();
                                        }
                                    });
                                    break;
                            }
                        } catch (final Exception e) {
                            // On any failure: if the last three errors all fell within 30 seconds,
                            // the loop quits and the connection is shut down and reported lost;
                            // otherwise the time is recorded and a reconnect is posted. With
                            // errors at 0, 10, 20 and 25 seconds, the first three reconnect and
                            // the fourth gives up, because the check runs before addShutdown.
                            if (Log.LOG_ENABLED) {
                                Log.e("Socket thread stoped during " + msg.what);
                                e.printStackTrace();
                            }

                            if (cannotReconnect()) {
                                Looper.myLooper().quit();
                                mainLoopHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        shutdownConnection();
                                        serverConnectionLost();
                                    }
                                });
                            } else {
                                addShutdown();
                                mainLoopHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onConnectionError(e);
                                    }
                                });
                            }
                        }
                    }
                };

                // Posted only after loopHandler is assigned, so work started by onConnectionReady
                // finds a handler on this thread.
                mainLoopHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        TCPClient.this.onConnectionReady();
                    }
                });

                Looper.loop();
            } catch (final Exception e) {
                // Failures while opening the streams or running the loop go to onConnectionError
                // on the main thread.
                mainLoopHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onConnectionError(e);
                    }
                });
            }
        }

        /**
         * Drains complete frames while bytes are available. Each frame is a 2-byte length and then
         * that many bytes, the first two being the protocol version and type: 00 05 00 08 then 3
         * more bytes gives packetSize 5, type 8 and a 3-byte payload left in packetStream.
         * readFully may block, up to the socket timeout, if only part of a frame has arrived.
         */
        private void readPacket() throws IOException {
            while (socket.getInputStream().available() > 0) {
                int packetSize = istream.readShort();
                byte[] buf = new byte[packetSize];
                istream.readFully(buf, 0, packetSize);
                ByteArrayInputStream in = new ByteArrayInputStream(buf);
                final DataInputStream packetStream = new DataInputStream(in);

                final int protocolVersion = packetStream.readUnsignedByte();
                lastReceivedPacketTimestamp = System.currentTimeMillis();
                final int typeByte = packetStream.readUnsignedByte();

                delayDominoesMove(typeByte);

                // Parsing runs on the main thread, leaving this thread free to read the next
                // frame. Parse failures for types 7, 8 and 24 are rethrown as RuntimeException;
                // other types are only logged.
                mainLoopHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Receiver.Companion.getInstance(TCPClient.this).launchReceiver(typeByte, packetStream);
                            packetStream.close();
                        } catch (Exception e) {
                            Log.e("Cannot parse packet of type " + typeByte, e);
                            switch (typeByte) {
                                case 7:
                                case 8:
                                case 24:
                                    throw new RuntimeException("Failed to parse message of type " + typeByte, e);
                            }
                        }
                    }
                });
            }
        }

        /**
         * When game id is 6 and a type-8 packet arrives under 1000 ms after the previous one, the
         * thread sleeps a full 1000 ms, delaying every later message in its queue too. Previous at
         * 0 ms and this one at 400 ms means it is dispatched at about 1400 ms; the timestamp is
         * taken after the sleep.
         */
        private void delayDominoesMove(int typeByte) {
            if (typeByte == 8 && Game.getInstance().getGameId() == 6) {
                if (lastMoveTimestamp != -1 && System.currentTimeMillis() - lastMoveTimestamp < DOMINOES_MIN_DELAY_BETWEEN_MOVES) {
                    try {
                        sleep(DOMINOES_MIN_DELAY_BETWEEN_MOVES);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                lastMoveTimestamp = System.currentTimeMillis();
            }
        }


        /**
         * Writes an optional 2-byte length covering the version byte plus payload, then version 0,
         * then the payload. A ping payload of the single byte 6 goes out as 00 02 00 06 with the
         * length, or 00 06 without it.
         */
        private void writePacket(byte[] packetData) throws IOException {
            if (BaseApplication.getInstance().isNeedAddSizeInfoToTCPMessage())
                ostream.writeShort(packetData.length + 1);
            ostream.write(0); // protocol version byte
            ostream.write(packetData);
        }

    }

    /**
     * Posts READ to the socket thread every 500 ms from the main thread. The running flag keeps a
     * stopped timer from rescheduling, and stop removes any pending run.
     */
    private class ReadTimer implements Runnable {
        private static final int INTERVAL_MS = 500;
        private boolean running;
        private Handler handler;

        public ReadTimer() {
        }

        public void start(Handler handler) {
            running = true;
            this.handler = handler;
            handler.postDelayed(this, INTERVAL_MS);
        }

        public void stop() {
            if (running) {
                running = false;
                handler.removeCallbacks(this);
                handler = null;
            }
        }

        public void run() {
            try {
                // getSocketThread skips a finished thread; the field is read again for the
                // handler.
                if (getSocketThread()!=null && socketThread.loopHandler != null) {
                    Message msg = Message.obtain(socketThread.loopHandler, SocketThread.READ);
                    socketThread.loopHandler.sendMessage(msg);
                }
            } catch (Exception e) {
                if (Log.LOG_ENABLED) {
                    Log.e("Skipping read loop run");
                    e.printStackTrace();
                }
            }
            // Reschedules even after an exception, so one failed run does not stop the polling.
            if (running)
                handler.postDelayed(this, INTERVAL_MS);
        }
    }

    /**
     * Each run sends a single-byte ping of value 6 and checks idle time since the last packet: up
     * to 15 s nothing else happens, from 15 to 30 s a lag request goes out at most every 5 s, and
     * above 30 s the client reconnects unless the last attempt was under 120 s ago, in which case
     * it shuts down and reports the connection broken.
     */
    private class PingTimer implements Runnable {
        private static final int DELAY_BEFORE_CONNECTION_CHECK = 15 * 1000;
        private static final int MAX_LAG_FREQUENCY = 5 * 1000;
        private static final int MAX_TIME_IDLE = 30 * 1000;
        private boolean running;
        private Handler handler;

        public PingTimer() {
        }

        public void start(Handler handler) {
            running = true;
            this.handler = handler;
            handler.postDelayed(this, pingInterval);
        }

        void stop() {
            if (running) {
                running = false;
                handler.removeCallbacks(this);
                handler = null;
            }
        }

        @Override
        public void run() {
            try {
                if (getSocketThread()!=null && socketThread.loopHandler != null) {
                    ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                    DataOutputStream out = new DataOutputStream(byteOut);

                    out.writeByte(6);

                    Message msg = Message.obtain(socketThread.loopHandler, SocketThread.PING, byteOut.toByteArray());
                    socketThread.loopHandler.sendMessage(msg);

                    out.close();

                    long currentTimeMillis = System.currentTimeMillis();
                    long idleTime = currentTimeMillis - lastReceivedPacketTimestamp;
                    // With the default 12-second interval, runs at 12 and 24 seconds of silence
                    // mean only the second one sends a lag request, and a run at 36 seconds takes
                    // the over-30 path.
                    if (idleTime > DELAY_BEFORE_CONNECTION_CHECK) {
                        if (idleTime > MAX_TIME_IDLE) {
                            // Example: idle 35 s with the last reconnect 60 s ago is under 4 * 30
                            // s = 120 s, so the client gives up instead of retrying.
                            if (currentTimeMillis - lastReconnectionAttempt > MAX_TIME_IDLE * 4) {
                                onConnectionError(new Exception("No incoming messages for " + idleTime + "ms"));
                            } else {
                                shutdownConnection();
                                showClientMessage(BaseApplication.getInstance().getString(R.string.error), BaseApplication.getInstance().getString(R.string.broken_connection));
                                hideNotification();
                                serverConnectionLost();
                            }
                        } else {
                            Log.d(Long.toString(idleTime) + "ms since last packet recieved, sending lag");
                            if (currentTimeMillis - lastLagCheckTimestamp > MAX_LAG_FREQUENCY) {
                                lastLagCheckTimestamp = System.currentTimeMillis();
                                // Needs a current player; if there is none, the exception is
                                // caught below and the run only logs.
                                messageHelper.sendLagMode(LagMode.LAG_REQ, dataProvider.getCurrentPlayer().getPid(), -1, 0);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                if (Log.LOG_ENABLED) {
                    Log.e("Skipping ping loop run");
                    e.printStackTrace();
                }
            }
            // As in ReadTimer, rescheduling continues until stop clears running.
            if (running)
                handler.postDelayed(this, pingInterval);
        }
    }

    /**
     * Runs on the main handler after the delay and calls sendDice with zero delay, so the dice go
     * out at once through messageHelper.
     */
    public class SendDiceRunnable implements Runnable {
        private int pid;
        private int tid;

        @Override
        public void run() {
            sendDice(pid, tid, 0);
        }
    }
}
