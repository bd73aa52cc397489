/*
 * Holds the client-side state of one two-seat game table and turns server events into state
 * changes, status text, dialogs and listener callbacks. Subclasses map table sides to colours and
 * handle game-specific input such as loading, commands, scores and deals; this class handles
 * seating, turn and score lookup, round and game start and end, opponent offers, urges and
 * reconnection tracking. Incoming events arrive through the onXxxRecieved methods, which update
 * fields such as gameInProgress, currentTurn and score and then notify the registered listener
 * lists. Replies go out through a SendMessageHelper bound to the application's TCP client. A
 * main-thread Handler drives a timed reset that releases a new-game offer held back while the exit
 * dialog is showing.
 */
package com.syvavex.base.game.model;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.CompoundButton;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.Messenger;
import com.syvavex.base.R;
import com.syvavex.base.SoundEngine;
import com.syvavex.base.data.network.TCPClient;
import com.syvavex.base.domain.helpers.SendMessageHelper;
import com.syvavex.base.misc.DataProvider;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.Player;
import com.zenberel.utils.Log;

import java.util.LinkedList;
import java.util.List;

public abstract class BaseGameState {
    /**
     * Minimum gap in milliseconds (30 s) between urge pop-ups posted while the table is not
     * visible; checked against lastUrge in onUrgeRecieved.
     */
    private static final long URGE_MESSAGE_TIMEOUT = 30000L;

    protected boolean gameInProgress;
    protected boolean rematch;
    /**
     * Indexed by seat: index 0 is SOUTH and index 1 is NORTH, the same mapping getPlayer uses for
     * table.getPlayer. END, BREAK and REVIEW reset both entries to zero.
     */
    protected int[] score = new int[2];

    protected String statusMessage;

    /**
     * Wall-clock millis of the last urge pop-up. It starts at 0, so the first urge while the table
     * is hidden always passes the 30 s check.
     */
    private long lastUrge;

    protected boolean canMove;
    protected TableSide currentTurn;

    /**
     * Bound to the main looper so the exit-dialog reset runnable runs on the UI thread.
     */
    protected Handler mainLoopHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by the "don't ask me" checkbox on an abort offer; while true, later abort offers are
     * refused at once without a dialog. START clears it if resetAbortFlagEveryRound() allows, and
     * END, BREAK and REVIEW always clear it.
     */
    private boolean autoRejectAborts;
    /**
     * Same as autoRejectAborts but for resign offers (OFFER_RESCUR and OFFER_RESDBL). START, END,
     * BREAK and REVIEW all clear it.
     */
    private boolean autoRejectResigns;
    /**
     * True between onExitDialogAppear and onExitDialogDisapper. While it is set, showNewGameDialog
     * stores the offer in the next two fields instead of posting a dialog.
     */
    private boolean showingExitDialog;
    private boolean shouldShowNewGameDialog;
    private Player playerWhoProposedNewGame;
    protected boolean roundInProgress;

    /**
     * Set when the server echoes my own START_PRESSED; cleared by opponentLeftTable.
     */
    protected boolean waitingForOpponentToStart;

    public enum TableSide {
        /**
         * The value field is what fromInt matches, so 1 gives NORTH and 2 gives SOUTH.
         */
        SOUTH (2, "SOUTH"), NORTH (1, "NORTH");
        public final int value;
        public final String str;

        private TableSide(int value, String str) {
            this.value = value;
            this.str = str;
        }

        /**
         * Linear scan over the constants; any value with no match, such as 0, returns null.
         */
        public static TableSide fromInt(int v) {
            for (int i = 0; i < TableSide.values().length; i++) {
                TableSide ts = TableSide.values()[i];

                if (ts.value == v)
                    return ts;
            }

            return null;
        }

        /**
         * Trims the input and compares case-insensitively, so " north " gives NORTH and an unknown
         * word gives null. A null argument throws NullPointerException at trim().
         */
        public static TableSide fromString(String s) {
            String trim = s.trim();

            for (int i = 0; i < TableSide.values().length; i++) {
                TableSide ts = TableSide.values()[i];

                if (ts.str.compareToIgnoreCase(trim) == 0)
                    return ts;
            }

            return null;
        }

        /**
         * Any side that is not SOUTH yields SOUTH, so NORTH flips to SOUTH and SOUTH flips to
         * NORTH.
         */
        public TableSide reverse() {
            if (SOUTH == this) return NORTH;
            return SOUTH;
        }
    }

    /**
     * Wire codes for table actions. The numbers have gaps (no 15, jumps to 50 and 400), so fromInt
     * searches rather than indexing the values array.
     */
    public enum Action {
        START(0), END(1), OFFER_DRAW(2), OFFER_TAKEBACK(3), DRAW(4), RESIGN(5), TAKEBACK(6), START_PRESSED(7),
        OFFER_ABORT(8), ABORT(9), OFFER_RESTART(10), RESTART(11), REFUSED(12), BREAK(13), CHECK_TIME(14),
        KNOCK(16), CONTINUE(17), REPEAT(18), OFFER_RESCUR(19), OFFER_RESDBL(20), REVIEW(21), TRNID(22), SKIP(50),
        DICE(51), DICE_FIRST(52), DOUBLE_OK(53), CONFIRM(54), GET_FIRST_MOVE(61), MELD(305), INIT(400), SCORE(401), NEXT(402),
        BOGUS(403);

        public final int value;

        private Action(int v) {
            this.value = v;
        }

        /**
         * Returns null for a code not listed above, for example 15.
         */
        public static Action fromInt(int v) {
            for (int i = 0; i < Action.values().length; i++) {
                Action action = Action.values()[i];

                if (action.value == v)
                    return action;
            }

            return null;
        }
    }

    /**
     * Server command codes handed to onCommandRecieved. Several share a number with an Action
     * constant (SKIP 50, DICE 51, DICE_FIRST 52, CONFIRM 54, GET_FIRST_MOVE 61, MELD 305).
     */
    public enum Command {
        INIT_TABLE(521), LOAD_DICE(522), LOAD_HISTORY(523), REPEAT_STATE(524), SKIP(50), DOUBLE_OK(526), DOUBLE_NOK(527),
        GET_DICE(528), GET_FIRST_DICE(529), SHOW_PRICE(530), RESCUR(531), RESDBL(532), LOAD_STATE(533), REPEAT_DICE(534),
        DICE(51), DICE_FIRST(52), CONFIRM(54), GET_FIRST_MOVE(61), FISH(601), MELD(305), OPEN(602);

        public final int value;

        private Command(int v) {
            this.value = v;
        }
    }

    public enum ScoresType {
        LAST(1), FULL(2), FULL_REV(3);

        public final int value;

        ScoresType(int value) {
            this.value = value;
        }

        /**
         * Returns null for any value other than 1, 2 or 3.
         */
        public static ScoresType fromInt(int value) {
            for (int i = 0; i < ScoresType.values().length; i++) {
                ScoresType st = ScoresType.values()[i];

                if (st.value == value)
                    return st;
            }

            return null;
        }
    }

    /**
     * Tracks the opponent's reconnection while they are disconnected
     */
    protected ReconnectionTimer reconnectionTimer;
    /**
     * Table this game is played at
     */
    protected BaseTable table;
    /**
     * Client himself
     */
    protected Player me;
    /**
     * My side at the table
     */
    protected TableSide mySide;

    protected Clock clock;
    protected int maxPoints;
    protected TCPClient client;
    /**
     * Callbacks run while this list is iterated, so a listener must not add or remove listeners
     * from inside a callback. The add methods skip entries that are already present.
     */
    protected List<OnGameStateChangedListener> listeners = new LinkedList<>();
    protected List<OnStatusMessageChangedListener> statusListeners = new LinkedList<>();
    private SendMessageHelper sendMessageHelper;

    /**
     * The client, send helper and current player come from the application's connection manager.
     * mySide is set only when the current player is known: seat 1 gives NORTH, any other seat
     * SOUTH. With no current player mySide stays null, and getPlayer and getScore then decide by
     * the SOUTH colour.
     */
    public BaseGameState(BaseTable model) {
        table = model;

        client = BaseApplication.getInstance().getConnectManager().getTcpClient();
        sendMessageHelper = SendMessageHelper.Companion.getInstance(client);

        DataProvider dp = client.getDataProvider();
        me = dp.getCurrentPlayer();

        if (me != null)
            mySide = me.getSeat(model) == 1 ? TableSide.NORTH : TableSide.SOUTH;

        clock = new Clock(this, model.getOpt().timePerMove);

        maxPoints = model.getOpt().maxPoints;
        statusMessage = null;
    }

    public BaseTable getTable() {
        return table;
    }

    /**
     * The application object serves as the context for every string resource read here.
     */
    protected Context getContext() {
        return BaseApplication.getInstance();
    }

    public Color getMyColor() {
        return colorForSide(mySide);
    }

    /**
     * getPlayer and getScore compare its results by reference, so SOUTH and NORTH must map to
     * distinct colour objects.
     */
    protected abstract Color colorForSide(TableSide side);

    /**
     * currentTurn is null until setCurrentTurn first runs, so colorForSide receives null if this
     * is called earlier.
     */
    public Color getCurrentTurn() {
        return colorForSide(currentTurn);
    }

    /**
     * Worked example: if mySide is NORTH and color equals my colour, side is NORTH and
     * table.getPlayer(1) is returned; the other colour gives SOUTH and getPlayer(0).
     */
    public Player getPlayer(Color color) {
        TableSide side;

        if (mySide == null) {
            if (colorForSide(TableSide.SOUTH) == color)
                side = TableSide.SOUTH;
            else
                side = TableSide.NORTH;
        }
        else
            side = color == getMyColor() ? mySide : mySide.reverse();

        switch (side) {
            case SOUTH:
                return table.getPlayer(0);
            case NORTH:
                return table.getPlayer(1);
            // Not reached, since side is always SOUTH or NORTH.
            default:
                return null;
        }
    }

    /**
     * Uses the same colour-to-side mapping as getPlayer, then reads score[0] for SOUTH and
     * score[1] for NORTH.
     */
    public int getScore(Color color) {
        TableSide side;

        if (mySide == null) {
            if (colorForSide(TableSide.SOUTH) == color)
                side = TableSide.SOUTH;
            else
                side = TableSide.NORTH;
        }
        else
            side = color == getMyColor() ? mySide : mySide.reverse();

        switch (side) {
            case SOUTH:
                return score[0];
            case NORTH:
                return score[1];
            default:
                return 0;
        }
    }

    public Clock getClock() {
        return clock;
    }

    public abstract void loadGame(byte data, byte players, int[] scores, String gameID);
    protected void onMyTimeExpired() {
        Log.d("My time expired");
    }

    /**
     * Resets the clock for the new side.
     */
    protected void setCurrentTurn(TableSide side) {
        setCurrentTurn(side, true);
    }
    /**
     * The field is written before listeners run, so a listener calling getCurrentTurn sees the new
     * side. The clock is started last, for the new side's colour, and reset is passed straight
     * through.
     */
    protected void setCurrentTurn(TableSide side, boolean reset) {
        currentTurn = side;

        if (Log.LOG_ENABLED)
            Log.d("Turn changed, it now " + side + "'s move (" + colorForSide(side) + ")");

        for (OnGameStateChangedListener l : listeners)
            l.onTurnChanged(colorForSide(currentTurn));

        clock.startClock(colorForSide(side), reset);
    }

    /**
     * Watchers always get false, because imPlaying() is one of the required conditions.
     */
    public boolean canMove() {
        return gameInProgress && imPlaying() && mySide == currentTurn && canMove;
     }

    public String getStatusMessage() {
        return statusMessage;
    }

    /**
     * Uses the default font size of 14.
     */
    protected void setStatusMessage(String message) {
        setStatusMessage(message, 14);
    }

    /**
     * Stores the text before notifying, so getStatusMessage inside a listener returns the new
     * text.
     */
    protected void setStatusMessage(String message, float fontSize) {
        Log.d("New status message = " + message);
        statusMessage = message;

        for (OnStatusMessageChangedListener l : statusListeners)
            l.onStatusMessageChanged(message, fontSize);
    }

    /**
     * Requires me to be non-null; with no current player this throws NullPointerException.
     */
    public boolean imWatching() {
        return !me.isPlaying(table);
    }

    public boolean imPlaying() {
        return me.isPlaying(table);
    }

    /**
     * Watchers always get false; otherwise it is true when currentTurn equals mySide.
     */
    public boolean isMyTurn() {
        if (imWatching()) return false;
        return currentTurn == mySide;
    }
    public boolean isGameInProgress() {
        return gameInProgress;
    }
    /**
     * rematch becomes true on both start and finish; onPlayerLeft clears it after calling this.
     * The status text is set before listeners are told, and on finish a finger request for my own
     * pid is sent before onGameFinished.
     */
    protected void setGameInProgress(boolean started) {
        gameInProgress = started;
        rematch = true;

        // The else pairs with the inner if, so either message is logged only when logging is
        // enabled.
        if (Log.LOG_ENABLED)
            if(started)
                Log.d("Game started");
            else
                Log.d("Game finished");

        if (started) {
            // Watchers get an empty status; players get the game-started text.
            if (imWatching())
                setStatusMessage("");
            else
                setStatusMessage(getContext().getString(R.string.MB_GAMESTARTED));
            for (OnGameStateChangedListener l : listeners)
                l.onGameStarted();
        }
        else {
            // Only seated players are prompted to press new game.
            if (imPlaying())
                setStatusMessage(getContext().getString(R.string.MB_GAMEENDED) + ". " + getContext().getString(R.string.MB_PRESSNEWGAME));
            else
                setStatusMessage(getContext().getString(R.string.MB_GAMEENDED));
            sendMessageHelper.sendFingerPid(me.getPid());
            for (OnGameStateChangedListener l : listeners)
                l.onGameFinished();
        }
    }

    public boolean isRoundInProgress() {
        return roundInProgress;
    }

    /**
     * Changes only the round flag and fires onRoundStarted or onRoundFinished; gameInProgress is
     * left unchanged.
     */
    protected void setRoundInProgress(boolean inProgress) {
        roundInProgress = inProgress;

        if (Log.LOG_ENABLED) {
            if (inProgress)
                Log.d("Round started");
            else
                Log.d("Round finished");
        }

        if (inProgress)
            for (OnGameStateChangedListener l : listeners)
                l.onRoundStarted();
        else
            for (OnGameStateChangedListener l : listeners)
                l.onRoundFinished();
    }

    /**
     * The notification is titled with the app name.
     */
    protected void showNotification(String text) {
        NotificationService.setNotificationText(BaseApplication.getInstance().getString(R.string.app_name), text);
    }

    /**
     * Seat 0 gives SOUTH and any other seat NORTH. The payload is decoded with the platform
     * default charset. Any action from someone other than me first clears the reconnection timer.
     */
    public void onActionRecieved(Player sender, Action action, byte[] data) {
        TableSide side = sender.getSeat(table) == 0 ? TableSide.SOUTH : TableSide.NORTH;
        String stringData = new String(data);

        if (Log.LOG_ENABLED)
            Log.d("Action recieved: " + action + " (data = " + stringData + ", sender = " + side + ")");

        if (sender.getPid() != me.getPid())
            destroyReconnectionTimer();

        // Actions with no case here are ignored. A null action throws NullPointerException at the
        // switch.
        switch (action) {
            case START:
                // The round starts before the game, so listeners get onRoundStarted before
                // onGameStarted. The START text then replaces the empty status setGameInProgress
                // gives watchers.
                setRoundInProgress(true);
                setGameInProgress(true);
                setStatusMessage(getContext().getString(R.string.MB_GAMESTARTED));

                // The sender's side moves first: the clock is started for its colour, and
                // setCurrentTurn then records the turn and starts the clock again with reset.
                clock.startClock(colorForSide(side), true);

                setCurrentTurn(side);

                if (resetAbortFlagEveryRound())
                    autoRejectAborts = false;

                autoRejectResigns = false;
                break;
            case START_PRESSED:
                if (sender.getPid() == me.getPid()) {
                    waitingForOpponentToStart = true;
                    setStatusMessage(getContext().getString(R.string.waiting_for_opponent_to_start));
                }
                else {
                    //if it's backgrounded
                    if (BaseActivity.getCurrentActivity() == null)
                        showNotification(sender.getName() + getContext().getString(R.string._pressed_start_));
                }
                break;
            // END, BREAK and REVIEW share this handling. REVIEW also posts a chat line. Round end
            // runs before game end, so listeners get onRoundFinished before onGameFinished. Both
            // scores are then zeroed and onScoreChanged fires.
            case END:
                case BREAK:
                case REVIEW:
                    destroyReconnectionTimer();

                    // destroyReconnectionTimer clears the timer only when stopTimer leaves it
                    // stopped, so it is called again here after the chat line.
                    if (action == Action.REVIEW) {
                        stringData = "> " + getContext().getString(R.string.PLAY_REVIEW);
                        DataProvider provider = client.getDataProvider();
                        provider.showMessage(stringData, table.getTid(), 0);

                        destroyReconnectionTimer();
                    }

                    setRoundInProgress(false);
                    setGameInProgress(false);

                    autoRejectAborts = false;
                    autoRejectResigns = false;

                    clock.stopClock();

                    score[0] = 0;
                    score[1] = 0;

                    for (OnGameStateChangedListener l : listeners)
                        l.onScoreChanged();
                    break;
            // Posts a refusal line to the table chat, then tells listeners through onReject.
            case REFUSED:
                stringData = "> " + getContext().getString(R.string.PLAY_REFUSED);
                DataProvider provider = client.getDataProvider();
                provider.showMessage(stringData, table.getTid(), 0);

                for (OnGameStateChangedListener l : listeners)
                    l.onReject();
                break;
            case CONTINUE:
                if (sender.getPid() == me.getPid()) {
                    setStatusMessage(String.format("%s '%s'",
                            getContext().getString(R.string.MB_WAITINGFOR),
                            getContext().getString(R.string.MB_CONTINUE)));
                }
                else {
                    if (isContinuePressed())
                        setStatusMessage(getContext().getString(R.string.please_wait));
                    else
                        setStatusMessage(String.format("%s %s", getContext().getString(R.string.MB_PRESS),
                                "CONTINUE"));
                }
                break;
            case OFFER_ABORT:
                // Only offers from the other player get a reply; my own echo is ignored. When
                // auto-reject is on, the refusal is sent and the method returns without a dialog.
                if (sender.getPid() != me.getPid()) {
                    if (autoRejectAborts) {
                        sendMessageHelper.sendPlay(TCPClient.PlayCommand.ACTION_REFUSED, sender.getPid(), table.getTid());
                        return;
                    }

                    // No, and dismissing the dialog, send ACTION_REFUSED; Yes sends ABORT_OK. The
                    // checkbox sets autoRejectAborts as soon as it is toggled, whichever button is
                    // then pressed, and the flag applies to later offers.
                    Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
                    builder.setTitle(getContext().getString(R.string.MB_OPPREQ));
                    builder.setMessage(String.format(getContext().getString(R.string.PLAY_ASK_ABORT_1s), sender.getName()));
                    builder.addOption(getContext().getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sendMessageHelper.sendPlay(TCPClient.PlayCommand.ACTION_REFUSED, sender.getPid(), table.getTid());
                        }
                    });
                    builder.addOption(getContext().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sendMessageHelper.sendPlay(TCPClient.PlayCommand.ABORT_OK, sender.getPid(), table.getTid());
                        }
                    });
                    builder.addCheckbox(getContext().getString(R.string.MB_DONTASKME), new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            autoRejectAborts = isChecked;
                        }
                    });
                    builder.setCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            sendMessageHelper.sendPlay(TCPClient.PlayCommand.ACTION_REFUSED, sender.getPid(), table.getTid());
                        }
                    });

                    Messenger.getInstance().postMessage(builder.create(), true);
                }
                break;
            case OFFER_RESCUR:
            case OFFER_RESDBL:
                // Same flow as an abort offer, but it uses autoRejectResigns. The payload text
                // fills the second placeholder of the message.
                if (sender.getPid() != me.getPid()) {
                    if (autoRejectResigns) {
                        sendMessageHelper.sendPlay(TCPClient.PlayCommand.ACTION_REFUSED, sender.getPid(), table.getTid());
                        return;
                    }

                    Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
                    builder.setTitle(getContext().getString(R.string.MB_OPPREQ));
                    builder.setMessage(String.format(getContext().getString(R.string.MBG_RES_THIS),
                            sender.getName(),
                            stringData));
                    builder.addOption(getContext().getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sendMessageHelper.sendPlay(TCPClient.PlayCommand.ACTION_REFUSED, sender.getPid(), table.getTid());
                        }
                    });
                    builder.addOption(getContext().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // action is the handler's parameter captured by the listener, so Yes
                            // answers RESCUR_OK for OFFER_RESCUR and RESDBL_OK for OFFER_RESDBL.
                            sendMessageHelper.sendPlay(action == Action.OFFER_RESCUR ? TCPClient.PlayCommand.RESCUR_OK : TCPClient.PlayCommand.RESDBL_OK, sender.getPid(), table.getTid());
                        }
                    });
                    builder.addCheckbox(getContext().getString(R.string.MB_DONTASKME), new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            autoRejectResigns = isChecked;
                        }
                    });
                    builder.setCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            sendMessageHelper.sendPlay(TCPClient.PlayCommand.ACTION_REFUSED, sender.getPid(), table.getTid());
                        }
                    });

                    Messenger.getInstance().postMessage(builder.create(), true);
                }
                break;
            case OFFER_RESTART:
                // showNewGameDialog may hold the offer back until the exit dialog closes.
                if (sender.getPid() != me.getPid()) {
                    showNewGameDialog(sender);
                }
                break;
        }
    }

    /**
     * Default does nothing with a score string.
     */
    public void onScoresRecieved(String data) {
    }

    public abstract void onScoresRecieved(int type, int[] scores);
    /**
     * A null sender is tolerated. Any move from someone other than me clears the reconnection
     * timer.
     */
    public void onMoveRecieved(Player sender, String moveData) {
        if (sender != null) {
            if (sender.getPid() != me.getPid())
                destroyReconnectionTimer();
        }
    }
    public void onMoveRecieved(String moveData) {
    }
    public void onPlayerJoined(Player p) {
        // With both seats taken and me seated, it shows the no-start text. A notification is
        // raised only when no activity is showing and the joiner is someone other than me.
        if (table.isAllPlaying() && imPlaying()) {
            setStatusMessage(getContext().getString(R.string.PLAY_NO_START));

            //if it's a background activity
            if (BaseActivity.getCurrentActivity() == null && p != null && me != null && p.getPid() != me.getPid())
                showNotification(p.getName() + getContext().getString(R.string._joined_your_table_));
        }
        else {
            setStatusMessage(getContext().getString(R.string.INVITE_PLAYER));
        }
    }
    public void onPlayerLeft(Player p) {
        // The round ends before the game, as on END.
        setRoundInProgress(false);
        setGameInProgress(false);

        if (imWatching()) {
            setStatusMessage("");
        }
        else {
            setStatusMessage(getContext().getString(R.string.TABLE_OPPONENT_LEFT) + " INVITE");
        }

        // Must follow setGameInProgress(false), which sets rematch to true.
        rematch = false;
    }
    public abstract void onDealRecieved(int pid, String data);
    public void onStartButtonVisibility(boolean touchTheStart) {
    }
    public void onStartOpenGame() {
    }
    protected abstract boolean onCommandRecieved(Command command, TableSide side, Object data);
    public void onGameDelayReceived(boolean shouldStopClock) {
    }
    protected abstract void onTableOptionsChanged();
    protected void onRestartAccepted() {
    }
    protected void onRestartRefused() {
    }

    public ReconnectionTimer getReconnectionTimer() {
        return reconnectionTimer;
    }

    /**
     * Creates the timer lazily and fires onOpponentLostConnection only when a new timer is
     * created, so repeated reconnection commands notify once per timer.
     */
    private void ensureReconnectionTimerExists() {
        if (reconnectionTimer == null) {
            reconnectionTimer = new ReconnectionTimer(me.getPid(), table.getTid());

            for (OnGameStateChangedListener l : listeners)
                l.onOpponentLostConnection();
        }
    }

    /**
     * If stopTimer leaves the timer running, it is kept and onOpponentReconnected does not fire.
     */
    private void destroyReconnectionTimer() {
        if (reconnectionTimer != null) {
            reconnectionTimer.stopTimer();

            if (reconnectionTimer.isStopped()) {
                reconnectionTimer = null;

                for (OnGameStateChangedListener l : listeners)
                    l.onOpponentReconnected();
            }
        }
    }

    /**
     * Same as above, but only the given player's timing is stopped.
     */
    private void destroyReconnectionTimer(int pidToStop) {
        if (reconnectionTimer != null) {
            reconnectionTimer.stopTimer(pidToStop);

            if (reconnectionTimer.isStopped()) {
                reconnectionTimer = null;

                for (OnGameStateChangedListener l : listeners)
                    l.onOpponentReconnected();
            }
        }
    }

    /**
     * Reconnection commands about the other player. Seated players track them with the timer;
     * watchers only get chat lines where a case provides one.
     */
    public void onReconnectionRecieved(DataProvider.GameCommand cmd,
                                       Player sender,
                                       int value) {
        DataProvider provider = client.getDataProvider();

        switch (cmd) {
            // Marks the timer ready and stops the sender's timing, creating the timer first if
            // needed.
            case R_ENABLE:
                if (imPlaying()) {
                    ensureReconnectionTimerExists();
                    reconnectionTimer.setReady(true);

                    reconnectionTimer.stopTimer(sender.getPid());

                    SoundEngine.getInstance().playSound(SoundEngine.Sound.INFO, SoundEngine.Category.OPP_MOVE);
                }
                break;
            // The wait type comes from value, then the sender's timing starts. Watchers get only a
            // chat line. The clock is stopped in both branches.
            case POSTPONE:
                if (imPlaying()) {
                    ensureReconnectionTimerExists();
                    reconnectionTimer.setType(ReconnectionTimer.TimerType.fromValue(value));
                    reconnectionTimer.startTimer(sender.getPid());

                    SoundEngine.getInstance().playSound(SoundEngine.Sound.INFO, SoundEngine.Category.OPP_MOVE);
                }
                else {
                    String gameMessage = "> " +
                            sender.getName() +
                            getContext().getString(R.string._has_lost_connection_to_the_game_server_);
                    provider.showMessage(gameMessage, table.getTid(), 0);
                }

                //freeze local clock
                clock.stopClock();
                break;
            // Flags the timer as ready and in PM mode, then starts the sender's timing.
            case PM_REQ:
                if (imPlaying()) {
                    ensureReconnectionTimerExists();
                    reconnectionTimer.setReady(true);
                    reconnectionTimer.setPm(true);
                    reconnectionTimer.startTimer(sender.getPid());

                    SoundEngine.getInstance().playSound(SoundEngine.Sound.INFO, SoundEngine.Category.OPP_MOVE);
                }
                break;
            // Stopping then starting restarts the sender's timing.
            case R_WAIT:
                if (imPlaying()) {
                    ensureReconnectionTimerExists();
                    reconnectionTimer.setReady(true);

                    reconnectionTimer.stopTimer(sender.getPid());
                    reconnectionTimer.startTimer(sender.getPid());

                    SoundEngine.getInstance().playSound(SoundEngine.Sound.INFO, SoundEngine.Category.OPP_MOVE);
                }
                break;
            // Clears the sender's timing and restarts the clock for the current turn with reset
            // true.
            case PM_WAIT:
                if (imPlaying()) {
                    destroyReconnectionTimer(sender.getPid());

                    clock.startClock(getCurrentTurn(), true);

                    SoundEngine.getInstance().playSound(SoundEngine.Sound.INFO, SoundEngine.Category.OPP_MOVE);
                }
                break;
            // Clears the sender's timing for players; both players and watchers get a chat line.
            // The clock resumes for the current turn with reset false, unlike PM_WAIT.
            case R_STOP:
                if (imPlaying()) {
                    destroyReconnectionTimer(sender.getPid());

                    String gameMessage = "> " + getContext().getString(R.string.your_opponent_has_reconnected_to_the_game);
                    provider.showMessage(gameMessage, table.getTid(), 0);
                }
                else {
                    String gameMessage = "> " + sender.getName() + getContext().getString(R.string._has_reconnected_to_the_game);
                    provider.showMessage(gameMessage, table.getTid(), 0);
                }

                clock.startClock(getCurrentTurn(), false);
                break;
            case PM_INFO:
                // This local shadows the statusMessage field; setStatusMessage below writes the
                // field. A null sender is shown as the generic opponent word.
                String statusMessage = ((sender != null) ? sender.getName() : getContext().getString(R.string.opponent)) + getContext().getString(R.string._warned_if_no_moves_made_you_will_control_the_game);

                setStatusMessage(statusMessage);
                break;
        }
    }
    /**
     * Acts only on my turn. The chat line and sound come every time; the pop-up comes only when
     * the table is hidden and 30 s have passed. Example: lastUrge 100000 and now 125000 gives
     * 130000 < 125000, false, so no pop-up; at 131000 it shows and lastUrge becomes 131000.
     */
    public void onUrgeRecieved() {
        if (isMyTurn()) {
            DataProvider provider = client.getDataProvider();
            provider.showMessage("> " + getContext().getString(R.string.please_move_), table.getTid(), 0);

            SoundEngine.getInstance().playSound(SoundEngine.Sound.INFO, SoundEngine.Category.OPP_MOVE);

            //check if it's visible
            if(!SoundEngine.getInstance().isGameTableVisible()) {
                if (lastUrge + URGE_MESSAGE_TIMEOUT < System.currentTimeMillis()) {
                    lastUrge = System.currentTimeMillis();

                    Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
                    builder.setTitle(getContext().getString(R.string.please_move_));
                    Messenger.getInstance().postMessage(builder.create(), true);
                }
            }
        }
    }

    public void addOnGameStateChangedListener(OnGameStateChangedListener l) {
        // contains uses equals, so an equal listener is not added twice.
        if (!listeners.contains(l))
            listeners.add(l);
    }

    public void removeOnGameStateChangedListener(OnGameStateChangedListener l) {
        listeners.remove(l);
    }

    public void addOnStatusMessageChangedListener(OnStatusMessageChangedListener l) {
        if (!statusListeners.contains(l))
            statusListeners.add(l);
    }

    public void removeOnStatusMessageChangedListener(OnStatusMessageChangedListener l) {
        statusListeners.remove(l);
    }

    /**
     * After 60 s the reset runnable treats the exit dialog as closed without cancel, so a
     * held-back new-game offer is not kept forever.
     */
    public void onExitDialogAppear() {
        showingExitDialog = true;
        mainLoopHandler.postDelayed(reset, 60000);
    }

    /**
     * Does nothing unless the exit dialog is showing. Pending resets are cancelled first. The
     * stored offer is replayed only when the dialog closed without cancel and the proposer is
     * still seated; either way it is cleared.
     */
    public void onExitDialogDisapper(boolean cancel) {
        if (showingExitDialog) {
            mainLoopHandler.removeCallbacks(reset);

            showingExitDialog = false;

            if (!cancel && shouldShowNewGameDialog && playerWhoProposedNewGame != null) {
                if (playerWhoProposedNewGame.isPlaying(table))
                    showNewGameDialog(playerWhoProposedNewGame);
            }

            shouldShowNewGameDialog = false;
            playerWhoProposedNewGame = null;
        }
    }

    /**
     * Removes the pending exit-dialog reset and stops the clock.
     */
    public void onShutdown() {
        mainLoopHandler.removeCallbacks(reset);

        clock.stopClock();
    }

    /**
     * Defaults to true.
     */
    protected boolean shouldUrgeOtherPlayer() {
        return true;
    }

    /**
     * Runs on the main thread 60 s after onExitDialogAppear, unless removed earlier by
     * onExitDialogDisapper or onShutdown.
     */
    private Runnable reset = new Runnable() {
        @Override
        public void run() {
            onExitDialogDisapper(false);
        }
    };

    protected abstract void refreshStatusMessage();

    /**
     * Only clears the waiting-for-start flag.
     */
    public void opponentLeftTable() {
        waitingForOpponentToStart = false;
    }

    protected abstract boolean isContinuePressed();

    /**
     * Defaults to true, so START clears autoRejectAborts each round.
     */
    protected boolean resetAbortFlagEveryRound() {
        return true;
    }

    /**
     * While the exit dialog shows, only the latest proposer is stored and no dialog is posted.
     * Otherwise a notification is raised when no activity is showing, and the dialog is posted
     * either way.
     */
    protected void showNewGameDialog(final Player oponent) {
        if (showingExitDialog) {
            // shown once the exit dialog goes away
            shouldShowNewGameDialog = true;
            playerWhoProposedNewGame = oponent;
            return;
        }

        //if it's backgrounded
        if (BaseActivity.getCurrentActivity() == null)
            showNotification(String.format(getContext().getString(R.string.PLAY_OFFER_RESTART_1s), oponent.getName()));

        Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
        builder.setTitle(getContext().getString(R.string.MB_OPPREQ));
        builder.setMessage(String.format(getContext().getString(R.string.PLAY_OFFER_RESTART_1s), oponent.getName()));
        builder.addOption(getContext().getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Each answer does nothing if either seat is empty, such as when the proposer has
                // already left.
                if (table.getBlackPlayer() == null || table.getWhitePlayer() == null)
                    return;

                sendMessageHelper.sendPlay(TCPClient.PlayCommand.ACTION_REFUSED, oponent.getPid(), table.getTid());
                if (me.isMyTable(table)) {
                    if (table.getOwner() != me.getPid()) {
                        sendMessageHelper.sendTableOp(me.getPid(), table.getTid(), TCPClient.TableOpMode.BAR);
                    }
                    else {
                        sendMessageHelper.sendTableOp(oponent.getPid(), table.getTid(), TCPClient.TableOpMode.BAR);
                    }
                }

                onRestartRefused();
            }
        });
        builder.addOption(getContext().getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (table.getBlackPlayer() == null || table.getWhitePlayer() == null)
                    return;

                // Accepting sends RESTART_OK to the proposer, then runs the onRestartAccepted
                // hook.
                sendMessageHelper.sendPlay(TCPClient.PlayCommand.RESTART_OK, oponent.getPid(), table.getTid());

                onRestartAccepted();
            }
        });
        // The dialog is non-cancelable, but the cancel listener still repeats the No branch in
        // full in case a cancel happens.
        builder.setCancelable(false);
        builder.setCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (table.getBlackPlayer() == null || table.getWhitePlayer() == null)
                    return;

                sendMessageHelper.sendPlay(TCPClient.PlayCommand.ACTION_REFUSED, oponent.getPid(), table.getTid());
                if (me.isMyTable(table)) {
                    if (table.getOwner() != me.getPid()) {
                        //we send ourself to the bar
                        sendMessageHelper.sendTableOp(me.getPid(), table.getTid(), TCPClient.TableOpMode.BAR);
                    }
                    else {
                        sendMessageHelper.sendTableOp(oponent.getPid(), table.getTid(), TCPClient.TableOpMode.BAR);
                    }
                }

                onRestartRefused();
            }
        });

        Messenger.getInstance().postMessage(builder.create(), true);
    }
}
