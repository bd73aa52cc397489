/*
 * Holds one hall table in memory: a fixed array of twelve seats, the options, the owner pid, a
 * lazily created game state and the chat lines. Changes to seats and options are pushed to the
 * registered OnTableChangedListeners. Chat screens instead poll through ChatDataSource, comparing
 * version counters that setPlayer, swapPlayers and chatLineRecieved increment. The first
 * gamePlayers seats count as playing seats for isAllPlaying and imAloneOnTable, and a subclass
 * sets that count and supplies the match descriptions.
 */
package com.syvavex.base.model;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;
import com.syvavex.base.game.AbstractGameFactory;
import com.syvavex.base.game.model.BaseGameState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A table of the hall: its options, owner and seats, its game state and its chat. Seats
 * 0..getGamePlayers()-1 are playing seats (0 white, 1 black, 2 blue, 3 red); the seats after them
 * up to MAX_SEATS hold watchers.
 */
public abstract class BaseTable implements ChatDataSource {

    public static final int MAX_SEATS = 12;
    private static final int DEFAULT_GAME_PLAYERS = 2;

    public interface OnTableChangedListener {
        void onPlayersChanged();

        void onOptionsChanged();

        void onPlayersSwap();
    }

    private final int tid;
    protected TableOptions opt;
    /**
     * Copy-on-write lets a listener add or remove itself during a notification loop without a
     * ConcurrentModificationException.
     */
    protected List<OnTableChangedListener> listeners = new CopyOnWriteArrayList<>();

    private final Player[] seats = new Player[MAX_SEATS];
    private int gamePlayers = DEFAULT_GAME_PLAYERS;
    private int owner = -1;
    private BaseGameState gameState;

    private final List<ChatLineModel> messages = new ArrayList<>();
    private int messagesListVersion;
    private int playersListVersion;

    /**
     * @param clientId id of the TCPClient the table came from
     * @param tid      zero-based table id
     */
    protected BaseTable(int clientId, int tid, TableOptions opt) {
        this.tid = tid;
        this.opt = opt;
    }

    public int getTid() {
        return tid;
    }

    /** The table number shown to users (one-based). */
    public String getTableNumber() {
        return String.valueOf(tid + 1);
    }

    public TableOptions getOpt() {
        return opt;
    }

    public void setOpt(TableOptions opt) {
        this.opt = opt;
        for (OnTableChangedListener l : listeners) {
            l.onOptionsChanged();
        }
    }

    /** Pid of the table owner, -1 if none. */
    public int getOwner() {
        return owner;
    }

    public void setOwner(int owner) {
        this.owner = owner;
    }

    public int getGamePlayers() {
        return gamePlayers;
    }

    protected void setGamePlayers(int gamePlayers) {
        this.gamePlayers = gamePlayers;
    }

    public Player getPlayer(int seat) {
        // An out-of-range seat reads as empty instead of throwing.
        if (seat < 0 || seat >= MAX_SEATS) {
            return null;
        }
        return seats[seat];
    }

    public void setPlayer(int seat, Player player) {
        if (seat < 0 || seat >= MAX_SEATS) {
            return;
        }
        seats[seat] = player;
        ++playersListVersion;
        for (OnTableChangedListener l : listeners) {
            l.onPlayersChanged();
        }
    }

    /** All seats, empty ones as null. */
    public List<Player> getPlayers() {
        // Because of the clone, callers can't write into the seat array through the returned list,
        // and Arrays.asList makes that list fixed-size.
        return Arrays.asList(seats.clone());
    }

    public Player getPlayerByPid(int pid) {
        for (Player p : seats) {
            if (p != null && p.getPid() == pid) {
                return p;
            }
        }
        return null;
    }

    public void swapPlayers(Player first, Player second) {
        // Each player is asked for its seat at this table; a null player or a negative seat leaves
        // every seat untouched and notifies no one.
        int firstSeat = first == null ? -1 : first.getSeat(this);
        int secondSeat = second == null ? -1 : second.getSeat(this);
        if (firstSeat < 0 || secondSeat < 0) {
            return;
        }
        // Both seats are written before the single onPlayersSwap, so listeners never see one
        // player in two seats.
        seats[firstSeat] = second;
        seats[secondSeat] = first;
        ++playersListVersion;
        for (OnTableChangedListener l : listeners) {
            l.onPlayersSwap();
        }
    }

    /** True when every playing seat is taken. */
    public boolean isAllPlaying() {
        // With gamePlayers at 2, only seats 0 and 1 are checked, and watchers in seats 2 and up
        // don't count.
        for (int i = 0; i < gamePlayers; i++) {
            if (seats[i] == null) {
                return false;
            }
        }
        return true;
    }

    public boolean hasPlayers() {
        for (Player p : seats) {
            if (p != null) {
                return true;
            }
        }
        return false;
    }

    /** True when no one but the given player holds a playing seat. */
    public boolean imAloneOnTable(int pid) {
        // Empty playing seats are ignored, so an empty table returns true for any pid.
        for (int i = 0; i < gamePlayers; i++) {
            if (seats[i] != null && seats[i].getPid() != pid) {
                return false;
            }
        }
        return true;
    }

    public boolean isPhantomTable() {
        return false;
    }

    public Player getWhitePlayer() {
        return getPlayer(0);
    }

    public Player getBlackPlayer() {
        return getPlayer(1);
    }

    public Player getBluePlayer() {
        return getPlayer(2);
    }

    public Player getRedPlayer() {
        return getPlayer(3);
    }

    public String getWhitePlayerName() {
        return nameOf(getWhitePlayer());
    }

    public String getBlackPlayerName() {
        return nameOf(getBlackPlayer());
    }

    public String getWhitePlayerRating() {
        return ratingOf(getWhitePlayer());
    }

    public String getBlackPlayerRating() {
        return ratingOf(getBlackPlayer());
    }

    private static String nameOf(Player p) {
        return p == null ? "" : p.getName();
    }

    private static String ratingOf(Player p) {
        return p == null ? "" : String.valueOf(p.getRating());
    }

    public boolean isLadderGame() {
        return opt != null && opt.ladder;
    }

    public boolean isTicketGame() {
        return opt != null && opt.cost > 0;
    }

    /** The fee in tickets; the cost is counted in half tickets. */
    public String getTicketString() {
        int cost = opt == null ? 0 : opt.cost;
        // For example, cost 4 gives "2", cost 1 gives "1/2" and cost 5 gives "2 1/2".
        if (cost % 2 == 0) {
            return String.valueOf(cost / 2);
        }
        return cost / 2 == 0 ? "1/2" : (cost / 2) + " 1/2";
    }

    public String getLadderString() {
        return isLadderGame() ? "L" : "-";
    }

    /** One-line description of the game played at the table. */
    public abstract String getMatchString();

    /** Full description of the game played at the table. */
    public abstract String getMatchStringLong();

    public synchronized BaseGameState getGameState() {
        // The state is created on first access and kept until resetGameState, and synchronization
        // stops two threads from creating two states.
        if (gameState == null) {
            gameState = AbstractGameFactory.getInstance().createGameState(this);
        }
        return gameState;
    }

    public synchronized void resetGameState() {
        if (gameState != null) {
            // onShutdown runs before the reference is dropped, and the next getGameState creates a
            // fresh state.
            gameState.onShutdown();
            gameState = null;
        }
    }

    public void chatLineRecieved(ChatLineModel chatLine) {
        // getMessages takes the same lock, so a copy never catches a line half-added, and the
        // version grows inside that lock.
        synchronized (messages) {
            messages.add(chatLine);
            ++messagesListVersion;
        }
    }

    public void addOnTableChangedListener(OnTableChangedListener l) {
        // Duplicates are skipped, so a listener registered twice is still called only once per
        // change.
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public void removeOnTableChangedListener(OnTableChangedListener l) {
        listeners.remove(l);
    }

    @Override
    public int getPlayersListVersion() {
        return playersListVersion;
    }

    /** The players at the table, seated and watching. */
    @Override
    public List<Player> getPlayersList() {
        // Unlike getPlayers, this leaves empty seats out, so positions in this list don't match
        // seat numbers.
        List<Player> result = new ArrayList<>();
        for (Player p : seats) {
            if (p != null) {
                result.add(p);
            }
        }
        return result;
    }

    @Override
    public int getMessagesListVersion() {
        return messagesListVersion;
    }

    @Override
    public List<ChatLineModel> getMessages() {
        synchronized (messages) {
            // The copy is taken under the lock, so the caller can iterate it while new lines
            // arrive.
            return new ArrayList<>(messages);
        }
    }

    @Override
    public String getChatTitle() {
        // The title uses the one-based number, so tid 0 is titled as table "1".
        return BaseApplication.getInstance().getString(R.string.chat_title_table, getTableNumber());
    }

    @Override
    public int getChatTableId() {
        return tid;
    }
}
