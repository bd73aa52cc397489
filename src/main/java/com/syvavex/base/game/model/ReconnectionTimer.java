/*
 * Tracks how long disconnected players have been away, per pid, and runs a once-per-second tick on
 * the main looper that reports the remaining reconnection time to listeners. startTimer records a
 * start time for a pid and starts the loop only if it is idle; stopTimer removes pids and halts
 * the loop once none remain. Each tick measures from the oldest start time. Once the limit is
 * reached, the loop switches to a 4-second cadence and sends a time-check or timeout message on
 * every run. takeWin, abortGame and waitAgain send the player's decision for the current table and
 * set commandSent.
 */
package com.syvavex.base.game.model;

import android.os.Handler;
import android.os.Looper;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.data.network.TCPClient;
import com.syvavex.base.domain.helpers.SendMessageHelper;
import com.syvavex.base.model.Player;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ReconnectionTimer {

    /**
     * Everything is posted to the main looper, so the loop, the listener callbacks and the
     * commandSent updates all run on the UI thread.
     */
    private Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Start time in milliseconds for each pid; an empty map means the timer counts as stopped.
     */
    private final Map<Integer, Long> starts;

    private long timeElapsed;
    private long timeLimitMs;
    /**
     * Static default that each constructor copies into timeLimitMs, so changing it affects only
     * timers built afterwards.
     */
    private static long RECONNECTION_LIMIT_MS = 120 * 1000;

    private List<OnTimerTickListener> listeners;

    private int myPid;
    private int myTid;

    private TimerType type;

    private boolean ready;

    private boolean timerRunning;
    /**
     * Chooses the PM variant of every message the timer sends, instead of the R variant.
     */
    private boolean pm;

    private TCPClient client;

    private SendMessageHelper sendMessageHelper;

    private boolean commandSent;

    /**
     * Binds to the application's TCP client at construction; myPid and myTid are used only by the
     * loop's limit-reached messages.
     */
    public ReconnectionTimer(int myPid, int myTid) {
        this.myPid = myPid;
        this.myTid = myTid;

        timeLimitMs = RECONNECTION_LIMIT_MS;
        client = BaseApplication.getInstance().getConnectManager().getTcpClient();
        sendMessageHelper = SendMessageHelper.Companion.getInstance(client);

        listeners = new LinkedList<>();
        starts = new HashMap<>();
    }

    /**
     * Sets the default RECONNECTION_LIMIT_MS value used by timers created afterwards.
     *
     * @param timeLimit Maximum time of disconnection when client,
     *                  which is disconnected from the game,
     *                  considered as left.
     */
    public static void setDefaultReconnectionTime(long timeLimit) {
        RECONNECTION_LIMIT_MS = timeLimit;
    }

    public TimerType getType() {
        return type;
    }

    public void setType(TimerType type) {
        // Null becomes NORMAL, so getType returns null only before the first setType call.
        this.type = type == null ? TimerType.NORMAL : type;
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
        // Listeners hear only a change to true; setting false notifies nobody.
        if (ready)
            for (OnTimerTickListener listener : listeners)
                listener.onTimerReady();
    }

    /**
     * Method to start timer for particular pid. If it is called again
     * for same pid no changes to timer are made - only the start time
     * for this pid is updated.
     */
    public void startTimer(int pid) {
        // Elapsed time is measured from the oldest start, so restarting one pid changes the
        // countdown only if that pid held the oldest start.
        starts.put(pid, System.currentTimeMillis());

        if (timerRunning)
            return;

        timerRunning = true;
        timeElapsed = 0;
        // Removing any pending run before posting keeps a single loop in the queue; the first tick
        // comes one second after the start.
        mainThreadHandler.removeCallbacks(timerLoop);
        mainThreadHandler.postDelayed(timerLoop, 1 * 1000);
    }

    public boolean isStopped() {
        return starts.size() == 0;
    }

    public void stopTimer(int pid) {
        starts.remove(pid);
        if (starts.size() == 0) {
            // The loop keeps running while any pid remains and is removed only when the last pid
            // is gone.
            if (!timerRunning)
                return;

            timerRunning = false;
            mainThreadHandler.removeCallbacks(timerLoop);
        }
    }

    public void stopTimer() {
        // The keys are copied because stopTimer(pid) removes from starts, and removing while
        // iterating keySet would throw ConcurrentModificationException.
        List<Integer> pids = new LinkedList<>(starts.keySet());
        for (int pid : pids) {
            stopTimer(pid);
        }
    }

    public boolean isPm() {
        return pm;
    }

    public void setPm(boolean pm) {
        this.pm = pm;
    }

    public interface OnTimerTickListener {
        void onTimerTick();

        void onTimerReady();
    }

    private boolean step() {
        // Example: with an oldest start 30000 ms ago and a 120000 ms limit, timeElapsed is 30000
        // and the method returns true; at 125000 ms it is clamped to 120000 and returns false, so
        // the remaining time reads 0 rather than a negative value.
        timeElapsed = System.currentTimeMillis() - getOldestStartTime();
        if (timeLimitMs > timeElapsed)
            return true;
        timeElapsed = timeLimitMs;
        return false;
    }

    private long getOldestStartTime() {
        Long oldest = null;
        for (Map.Entry<Integer,Long> entry : starts.entrySet()) {
            Integer pid = entry.getKey();
            Long started = entry.getValue();
            // Keeps the smallest start time, and on equal values the first one seen stays; an
            // empty map yields 0.
            if (oldest != null) {
                if (oldest <= started) {
                    continue;
                }
            }
            oldest = started;
        }
        return oldest != null ? oldest : 0;
    }

    /**
     * Method returns seconds remaining of reconnection time limit.
     */
    public int getSecondsRemaining() {
        // Example: a 120000 ms limit with 119400 ms elapsed leaves 600 ms, which rounds to 1
        // second; before the first tick timeElapsed is 0, so the full 120 is reported.
        long remaining = timeLimitMs - timeElapsed;
        return (int)Math.round(remaining/1000.0);
    }

    private void notifyListeners() {
        for (OnTimerTickListener listener : listeners)
            listener.onTimerTick();

    }

    public void addOnTimerTickListener(OnTimerTickListener listsner) {
        // A duplicate registration is ignored, so each listener gets one callback per tick.
        if (!listeners.contains(listsner)) {
            listeners.add(listsner);
        }
    }

    public void removeOnTimerTickListener(OnTimerTickListener listener) {
        listeners.remove(listener);
    }

    private void setCommandSent() {
        commandSent = true;
        mainThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                commandSent = false;
            }
        }, 15 * 1000);
    }

    public boolean isCommandSent() {
        return commandSent;
    }

    private Runnable timerLoop = new Runnable() {

        @Override
        public void run() {
            // Past the limit, the loop sends a message every 4 seconds for as long as it runs;
            // before that it re-measures every second. Listeners are notified after rescheduling
            // on both paths.
            if (!step()) {
                if (isPm())
                    sendMessageHelper.sendPlay(TCPClient.PlayCommand.CHECK_TIME, myPid, myTid);
                else
                    sendMessageHelper.sendService(SendMessageHelper.ServiceType.R_TIMO, 0, myTid);

                mainThreadHandler.postDelayed(this, 4 * 1000);
            }
            else {
                mainThreadHandler.postDelayed(this, 1 * 1000);
            }
            notifyListeners();
        }
    };

    public enum TimerType {
        NORMAL(0),
        SHORT(1);

        public final int value;

        TimerType(int value) {
            this.value = value;
        }

        /**
         * Linear search over the constants; an unknown value returns null, which setType turns
         * into NORMAL.
         */
        public static TimerType fromValue(int value) {
            for (int i = 0; i < values().length; i++)
                if (values()[i].value == value)
                    return values()[i];

            return null;
        }

    }

    /**
     * Throws with the connection flag and the player or table counts in the message, so a failure
     * records the client state.
     */
    private void checkValidity(Player player) {
        if (player == null) {
            throw new NullPointerException("No current player, " + client.isConnected() + " " + client.getDataProvider().getPlayersList().size() +
                                            " " + client.getDataProvider().getCurrentPlayerPid());
        }
        if (player.getTable() == null) {
            throw new NullPointerException("No table " + client.isConnected() + " " +
                                            client.getDataProvider().getTables().size());
        }
    }

    public void takeWin() {
        // Uses the current player's pid and table rather than myPid and myTid, then sets
        // commandSent so callers can check isCommandSent.
        Player player = client.getDataProvider().getCurrentPlayer();
        checkValidity(player);
        sendMessageHelper.sendTableOp(player.getPid(), player.getTable().getTid(),
                                       isPm() ? TCPClient.TableOpMode.WIN_PM :
                                               TCPClient.TableOpMode.WIN_R);
        commandSent = true;
    }

    public void abortGame() {
        Player player = client.getDataProvider().getCurrentPlayer();
        checkValidity(player);
        sendMessageHelper.sendTableOp(player.getPid(), player.getTable().getTid(),
                isPm() ? TCPClient.TableOpMode.ABORT_PM :
                        TCPClient.TableOpMode.ABORT_R);
        commandSent = true;
    }

    public void waitAgain() {
        Player player = client.getDataProvider().getCurrentPlayer();
        checkValidity(player);
        // The service message carries 0 and the table id, the same shape as the loop's R_TIMO
        // message.
        sendMessageHelper.sendService(isPm() ? SendMessageHelper.ServiceType.PM_WAIT :
                                                SendMessageHelper.ServiceType.R_WAIT,
                                        0, player.getTable().getTid());
        commandSent = true;
    }

}
