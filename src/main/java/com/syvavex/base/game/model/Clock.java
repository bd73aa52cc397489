/*
 * Counts down a separate seconds budget for each colour, ticking once a second on the main thread
 * through a Handler that re-posts this Runnable. startClock picks the active colour, can reset its
 * budget to timePerMove, and cancels any pending tick before scheduling a new one; stopClock
 * clears the colour and cancels the tick. Each tick lowers the active colour's seconds, holds them
 * at zero, asks the other player to check time while at zero, and on the first reaching of zero
 * tells the game state if the local player owns that colour. Listeners hear about activation,
 * every tick and stopping.
 */
package com.syvavex.base.game.model;

import android.os.Handler;
import android.os.Looper;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.data.network.TCPClient;
import com.syvavex.base.domain.helpers.SendMessageHelper;
import com.syvavex.base.misc.DataProvider;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.Player;
import com.zenberel.utils.Log;

import java.util.LinkedList;
import java.util.List;

public class Clock implements Runnable{
    /**
     * Minimum gap in milliseconds between two CHECK_TIME messages.
     */
    private static final long URGE_DELAY = 4000L;
    private TCPClient client;

    private Handler mainThreadHandler;

    private BaseGameState gameState;

    private int timePerMove;
    private int whiteSeconds;
    private int redSeconds;
    private Color activeColor;
    private List<OnClockListener> listeners;
    private long lastUrge;

    /**
     * Both colours start at timePerMove, and nothing ticks until startClock is called.
     */
    Clock(BaseGameState state, int timePerMove) {
        this.client = BaseApplication.getInstance().getConnectManager().getTcpClient();
        this.mainThreadHandler = new Handler(Looper.getMainLooper());
        this.listeners = new LinkedList<OnClockListener>();
        this.gameState = state;
        this.timePerMove = timePerMove;
        whiteSeconds = timePerMove;
        redSeconds = timePerMove;
    }

    public void stopClock() {
        activeColor = null;
        mainThreadHandler.removeCallbacks(this);

        for (OnClockListener listener : listeners) {
            listener.onClockStoped();
        }
    }

    public void startClock(Color color, boolean resetTime) {
        if (color == null) {
            stopClock();
        } else {
            activeColor = color;
            // Only the newly active colour is reset; the other keeps its remaining seconds.
            if (resetTime) {
                if (activeColor == Color.WHITE) {
                    whiteSeconds = timePerMove;
                } else {
                    redSeconds = timePerMove;
                }
            }
            // Cancelling first keeps a single pending tick, so repeated startClock calls cannot
            // make the clock count down twice a second.
            mainThreadHandler.removeCallbacks(this);
            mainThreadHandler.postDelayed(this, 1000);

            for (OnClockListener listener : listeners) {
                listener.onClockActivated(activeColor);
            }
        }
    }

    /**
     * Negative values are stored as 0, and any colour other than WHITE sets the red budget. The
     * tick schedule is not changed.
     */
    public void setTime(Color color, int seconds) {
        Log.d("set time " + seconds + " for color " + color);
        if (color == null) {
            throw new NullPointerException();
        }
        if (color == Color.WHITE) {
            whiteSeconds = Math.max(0, seconds);
        } else {
            redSeconds = Math.max(0, seconds);
        }
    }

    public int getRemainingTime(Color color) {
        if (color == Color.WHITE) {
            return whiteSeconds;
        }
        return redSeconds;
    }

    /**
     * For example, timePerMove 30 with 12 seconds left gives 18.
     */
    public int getElapsedTime(Color color) {
        return timePerMove - getRemainingTime(color);
    }

    public Color getActiveClock() {
        return activeColor;
    }

    /**
     * Sends CHECK_TIME only when the game state allows urging, a game is in progress at the
     * player's table, the player is playing there, the expired colour is the opponent's, and more
     * than 4000 ms have passed since the last send. lastUrge starts at 0, so the first send
     * happens at once.
     */
    private void urgePlayer(Color color) {
        if (!gameState.shouldUrgeOtherPlayer()) {
            return;
        }

        Player player = client.getDataProvider().getCurrentPlayer();
        BaseTable table = client.getDataProvider().getMyTable();
        if (player != null && table != null && table.getGameState().isGameInProgress()) {
            if (player.isPlaying(table)) {
                if (table.getGameState().getMyColor() != color && lastUrge + URGE_DELAY < System.currentTimeMillis()) {
                    Log.d("Sending check time");
                    SendMessageHelper.Companion.getInstance(client).sendPlay(TCPClient.PlayCommand.CHECK_TIME, player.getPid(), table.getTid());
                    lastUrge = System.currentTimeMillis();
                }
            }
        }
    }

    @Override
    public void run() {
        if (activeColor == Color.WHITE) {
            int prevTime = whiteSeconds;

            // Once at zero, each later tick stays at zero and urges again, so CHECK_TIME repeats
            // at most every 4 seconds while that colour stays active.
            whiteSeconds--;
            if (whiteSeconds <= 0) {
                whiteSeconds = 0;
                urgePlayer(Color.WHITE);
            }

            // True only on the tick that moves from positive to zero, e.g. 1 to 0, so
            // onMyTimeExpired fires once per countdown.
            if (whiteSeconds == 0 && prevTime > 0) {
                DataProvider dataProvider = client.getDataProvider();
                Player player = dataProvider.getCurrentPlayer();
                BaseTable table = dataProvider.getMyTable();
                // Not playing at this table: stop ticking
                if (player == null || table == null || !table.getGameState().isGameInProgress()
                        || !player.isPlaying(table)) {
                    // Returning skips the re-post and the tick callbacks, while activeColor stays
                    // set.
                    return;
                }
                if (table.getGameState().getMyColor() == Color.WHITE) {
                    gameState.onMyTimeExpired();
                }
            }
        }

        if (activeColor == Color.BLACK) {
            int prevTime = redSeconds;

            redSeconds--;
            if (redSeconds <= 0) {
                redSeconds = 0;
                urgePlayer(Color.BLACK);
            }

            if (redSeconds == 0 && prevTime > 0) {
                DataProvider dataProvider = client.getDataProvider();
                Player player = dataProvider.getCurrentPlayer();
                BaseTable table = dataProvider.getMyTable();
                // Not playing at this table: stop ticking
                if (player == null || table == null || !table.getGameState().isGameInProgress()
                        || !player.isPlaying(table)) {
                    return;
                }
                if (table.getGameState().getMyColor() == Color.BLACK) {
                    gameState.onMyTimeExpired();
                }
            }
        }

        // Re-posting before notifying lets a listener that calls stopClock cancel this next tick.
        // Listeners must not add or remove listeners during a callback, because changing the
        // LinkedList while it is being iterated throws ConcurrentModificationException.
        mainThreadHandler.postDelayed(this, 1000);

        for (OnClockListener listener : listeners) {
            listener.onClockTick(activeColor);
        }
    }

    /**
     * A listener already in the list is not added twice.
     */
    public void addOnClockListener(OnClockListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeOnClockListener(OnClockListener listener) {
        listeners.remove(listener);
    }
}
