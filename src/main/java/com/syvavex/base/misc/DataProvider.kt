/*
 * Keeps the client's model of the lobby: known players, tables and their seats, lobby chat lines,
 * incoming invitations, and the table the user sits at. Server events arrive through the got*,
 * join*, leave* and table* methods. These update the maps and bump a per-list version counter. UI
 * code polls that counter through the ChatDataSource and TableListDataSource getters, and receives
 * snapshot copies. Listener lists push invitation, country, lag and current-player changes. setIAm
 * must run before the user's own joinPlayer so currentPlayer gets set. tablePlayerJoined for the
 * user sets myTable, which the game-event handlers need before they forward anything. Outgoing
 * requests go through tcpClientActionProvider.
 */
package com.syvavex.base.misc

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.DisplayMetrics
import androidx.appcompat.app.AppCompatActivity
import com.syvavex.base.BaseActivity
import com.syvavex.base.BaseApplication
import com.syvavex.base.Game
import com.syvavex.base.Messenger
import com.syvavex.base.Messenger.MessageBuilder
import com.syvavex.base.Mode
import com.syvavex.base.R
import com.syvavex.base.SoundEngine
import com.syvavex.base.authorization.activities.TermsActivity
import com.syvavex.base.data.network.TCPClient
import com.syvavex.base.data.preferences.SettingPreferences
import com.syvavex.base.domain.helpers.SendMessageHelper.JoinMode
import com.syvavex.base.game.model.BaseGameState
import com.syvavex.base.game.model.NotificationService
import com.syvavex.base.game.model.ReconnectionTimer
import com.syvavex.base.httpserver.HTTPClient
import com.syvavex.base.httpserver.HTTPUserInfo
import com.syvavex.base.listeners.TCPClientActionProvider
import com.syvavex.base.model.AbstractModelFactory
import com.syvavex.base.model.BaseTable
import com.syvavex.base.model.ChatDataSource
import com.syvavex.base.model.ChatLineModel
import com.syvavex.base.model.Decoder
import com.syvavex.base.model.InviteType
import com.syvavex.base.model.Player
import com.syvavex.base.model.TableListDataSource
import com.syvavex.base.model.TableOptions
import com.syvavex.base.model.Tournament
import com.syvavex.base.ui.interfaces.DataProviderListener
import com.syvavex.base.ui.navigators.ActivityNavigator
import com.zenberel.utils.Log
import com.zenberel.utils.MessageBox
import java.util.LinkedList
import java.util.regex.Pattern

/**
 * The TCPClient only supplies the id handed to the table factory. Every outgoing message (alive
 * echo, invite decline, lag reply, join, watch or leave) goes through tcpClientActionProvider.
 */
class DataProvider(private val tcpClient: TCPClient, private val tcpClientActionProvider: TCPClientActionProvider) : ChatDataSource, TableListDataSource {
    /**
     * Resolves through the application instance, so messages can be built without an Activity
     * context.
     */
    private fun getString(resId: Int): String {
        return BaseApplication.getInstance().getString(resId)
    }

    /**
     * Chat type codes as they come over the wire, all negative. fromByte widens the byte to Int
     * before comparing, so a byte of -3 maps to TABLE. Any unlisted code yields null, and
     * gotChatMessage then drops the message through its else branch.
     */
    enum class MessageType(var value: Int) {
        ALL(-2),
        TABLE(-3),
        INDIV(-4),
        COMMAND(-5),
        YOU(-6),
        GOD(-7),
        INFO(-8);

        companion object {
            fun fromByte(b: Byte): MessageType? {
                for (i in values().indices) {
                    if (values()[i].value == b.toInt()) {
                        return values()[i]
                    }
                }
                return null
            }
        }
    }

    /**
     * Describes the most recent change to the player list, with the string resource the UI can
     * show for it. UNKNOWN carries 0 because no text applies before any join or leave.
     */
    enum class PlayerListActivity(val textResId: Int) {
        UNKNOWN(0),
        PLAYER_JOINED(R.string.main_hall_player_in),
        PLAYER_LEFT(R.string.main_hall_player_out);
    }

    /**
     * Each version counter only grows until resetState sets it back to 0. Readers compare it with
     * the value they last saw to decide whether to fetch a new copy of the list.
     */
    private var playersListVersion = 0
    private var messagesListVersion = 0
    /**
     * Together with lastActivityPlayer this records the latest join or leave. Only joinPlayer and
     * leavePlayer set it, and resetState puts it back to UNKNOWN.
     */
    var lastActivity: PlayerListActivity
        private set
    private var tablesListVersion = 0
    /**
     * Every assignment clears the pending invitations, including setting false. While true,
     * gotInvite answers each incoming invitation with an automatic decline.
     */
    var doNotDisturb: Boolean = false
        set(doNotDisturb) {
            field = doNotDisturb
            clearInvites()
        }
    /**
     * Keyed by pid. A second join with the same pid replaces the stored Player object.
     */
    private val players: MutableMap<Int?, Player?>
    private val lobbyChatLines: MutableList<ChatLineModel?>
    /**
     * Keyed by tid. Entries are created by joinTable(tid, opts) and removed once the last seat is
     * emptied or the user leaves a phantom table.
     */
    private val tables: MutableMap<Int?, BaseTable?>
    /**
     * gotMove decodes raw move bytes with this decoder. gotGame re-seeds its string base from the
     * round id carried by TRNID, and with "-1" at END or BREAK.
     */
    val decoder: Decoder = Decoder()
    var lastActivityPlayer: Player?
        private set
    /**
     * Receivers get a fresh copy of the invitation list on each change, never the live list.
     */
    private val invintationListeners: MutableList<OnInvitationsListChangeListener?>
    /**
     * Tables the user is invited to. addInvite keeps one entry per table. Entries go away on
     * reject, clear, when the table fills its playing seats, or when the table empties.
     */
    private val activeIncomingInvitations: MutableList<BaseTable?>
    private val countryListeners: MutableList<CountryListener?>
    private val lagListeners: MutableList<LagListener?>
    var currentPlayer: Player? = null
        private set
    private val currentPlayerListeners: MutableList<OnCurrentPlayerChangeListener?>
    private val currentPlayerStatListeners: MutableList<OnCurrentPlayerStatChangeListener?>
    /**
     * Set by setIAm. joinPlayer compares incoming pids against it to recognise the user, and
     * gotMoney only accepts updates for this pid.
     */
    var currentPlayerPid: Int = 0
        private set
    /**
     * The table the user is seated at, playing or watching. Game handlers such as gotGame,
     * gotMove, gotScore and gotDeal discard events when it is null or differs from the event's
     * table.
     */
    var myTable: BaseTable? = null
        private set
    private var bTickAllow = false
    /**
     * Holds the count passed to setIAm. resetState zeroes it along with rcTimeLeft and bTickAllow.
     */
    private var rcLeft = 0
    private var rcTimeLeft = 0
    /**
     * When set, the chat title switches to the tournament title, and lobby messages from a player
     * flagged isTD are copied into every table's chat.
     */
    var tournament: Tournament? = null
    /**
     * -1 means no table is being looked at. showServiceNotification compares it with myTable and
     * then resets it to -1.
     */
    var observationTableID: Int = -1

    // True if the app locale is not English.
    private val shouldAttemptToLocalize: Boolean

    /**
     * 0 after reset, -1 after an END or BREAK action, otherwise the number parsed from the last
     * TRNID action data.
     */
    private var trid: Long = 0

    /**
     * Chat lines and invitations use LinkedList for cheap appends and removals. Listener lists use
     * ArrayList. The locale flag is read once here, so a later change of app locale does not
     * affect localizeChatText.
     */
    init {
        lastActivity = PlayerListActivity.UNKNOWN
        lastActivityPlayer = null

        tables =  HashMap<Int?, BaseTable?>()
        players =  HashMap<Int?, Player?>()
        lobbyChatLines =  LinkedList<ChatLineModel?>()

        invintationListeners =  LinkedList<OnInvitationsListChangeListener?>()
        activeIncomingInvitations =  LinkedList<BaseTable?>()
        countryListeners =  ArrayList<CountryListener?>()
        lagListeners =  ArrayList <LagListener?>()
        currentPlayerListeners =  ArrayList<OnCurrentPlayerChangeListener?>()
        currentPlayerStatListeners =  ArrayList<OnCurrentPlayerStatChangeListener?>()
        shouldAttemptToLocalize = BaseApplication.getInstance().getString(R.string.locale) != "en"
    }

    /**
     * Drops all session state, such as after a disconnect. The game state of myTable is reset
     * before the reference is dropped. Assigning doNotDisturb already empties the invitations
     * through its setter, so the following clearInvites finds nothing and notifies no one.
     * Listener lists, tournament and observationTableID keep their values across the reset.
     */
    fun resetState() {
        currentPlayerPid = 0
        currentPlayer = null

        hideServiceNotification()

        if (myTable != null) {
            myTable!!.resetGameState()
            myTable = null
        }

        bTickAllow = false
        rcLeft = 0
        rcTimeLeft = 0
        trid = 0

        players.clear()
        lobbyChatLines.clear()
        tables.clear()

        playersListVersion = 0
        messagesListVersion = 0
        tablesListVersion = 0

        lastActivity = PlayerListActivity.UNKNOWN
        lastActivityPlayer = null

        doNotDisturb = false
        clearInvites()
    }

    /**
     * Records the user's own pid. This must come before the server announces the user via
     * joinPlayer, otherwise currentPlayer stays null until the player joins again.
     */
    fun setIAm(pid: Int, rcLeft: Int) {
        Log.d("I am recieved, my pid = " + pid)
        currentPlayerPid = pid
        this.rcLeft = rcLeft
    }

    /**
     * A null player is ignored. When the pid matches currentPlayerPid, currentPlayer is replaced
     * and its listeners fire before the map insert below. A listener that calls getPlayer(pid) at
     * that moment still sees the previous entry, or null.
     */
    fun joinPlayer(p: Player?) {
        if (p == null) return

        if (p.getPid() == currentPlayerPid) {
            currentPlayer = p
            for (l in currentPlayerListeners) {
                l!!.onCurrentPlayerChange()
            }
        }

        // Replaces any earlier entry for the same pid, yet the version below is bumped in both
        // cases.
        players.put(p.getPid(), p)

        ++playersListVersion
        lastActivity = PlayerListActivity.PLAYER_JOINED
        lastActivityPlayer = p
    }

    /**
     * An unknown pid is a no-op and does not bump the version. The removed Player is kept as
     * lastActivityPlayer so the UI can still show its name.
     */
    fun leavePlayer(pid: Int, reason: Int) {
        if (players.get(pid) != null) {
            val p = players.remove(pid)
            ++playersListVersion
            lastActivity = PlayerListActivity.PLAYER_LEFT
            lastActivityPlayer = p
        }
    }

    /**
     * Creates the table through the model factory on first sight, otherwise only replaces its
     * options. The tables version is bumped in both cases.
     */
    fun joinTable(tid: Int, opts: TableOptions?) {
        var t = tables.get(tid)

        Log.d("DataProvider.joinTable")

        if (t == null) {
            // The TCPClient id is passed through to the factory together with the tid and options.
            t = AbstractModelFactory.getInstance().createTable(tcpClient.getId(), tid, opts)
            tables.put(tid, t)
        } else {
            t.setOpt(opts)
        }

        // The options-changed warning is posted only when the user is at this table, every playing
        // seat is taken, and the user holds one of them.
        if (currentPlayer != null && t != null && currentPlayer!!.isMyTable(t)) {
            if (t.isAllPlaying) {
                if (currentPlayer!!.isPlaying(t)) {
                    val builder: MessageBuilder = MessageBuilder()
                    builder.setTitle(getString(R.string.MB_WARNING))
                    builder.setMessage(getString(R.string.TABLE_OPTIONS_CHANGED))
                    Messenger.getInstance().postMessage(builder.create(), false)
                }
            }
        }

        ++tablesListVersion
    }

    /**
     * The change is applied only when both the table and the new owner are already known;
     * otherwise it is logged and dropped without bumping the version.
     */
    fun tableOwnerChanged(tid: Int, pid: Int) {
        if (tid < 0 || pid < 0) {
            Log.w("Error on tableOwnerChanged: invalid params: " + tid + ", " + pid)
            return
        }
        val t = tables.get(tid)
        if (t == null) {
            Log.w("Error on tableOwnerChanged: table doesn't exist: " + tid + ", " + pid)
            return
        }
        if (players.get(pid) == null) {
            Log.w("Error on tableOwnerChanged: player doesn't exist: " + tid + ", " + pid)
            return
        }
        t.setOwner(pid)

        ++tablesListVersion
    }

    /**
     * Seats a known player at a known table. It then removes the invitation if the table just
     * filled, switches the user into the game when they newly arrive, and rings the bell for
     * others joining the user's game. callback runs only for the user's own join.
     */
    fun tablePlayerJoined(tid: Int, pid: Int, seat: Int, callback: (() -> Unit)?) {
        if (tid < 0 || pid < 0) {
            Log.w("Error on tablePlayerJoined: invalid params: " + tid + ", " + pid)
            return
        }
        val t = tables.get(tid)

        if (t == null) {
            Log.w("Error on tablePlayerJoined: table doesn't exist: " + tid + ", " + pid)
            return
        }
        val p = players.get(pid)
        if (p == null) {
            Log.w("Error on tablePlayerJoined: player doesn't exist: " + tid + ", " + pid)
            return
        }

        // isObserving marks that the player already held a playing seat at this table. isNewTable
        // marks that the player held a higher seat, which is vacated. Example with
        // getGamePlayers() of 2: a player found at seat 5 who now takes seat 1 has seat 5 cleared
        // and isNewTable set.
        var isObserving = false
        var isNewTable = false
        // A table has 12 seat indices, 0 to 11. tablePlayerLeft and removeTable use the same
        // bound.
        for (i in 0..11) {
            if (t.getPlayer(i) == p) {
                if (i < t.getGamePlayers()) {
                    isObserving = true
                } else {
                    t.setPlayer(i, null)
                    isNewTable = true
                }
                break
            }
        }

        // The player's table link is only rewritten when it does not already point at t.
        if (!p.isMyTable(t)) {
            p.setTable(t)
        }

        // The seat index from the server is used as given here; only the checks below bound it to
        // the playing range.
        t.setPlayer(seat, p)

        // Once the last playing seat is taken the invitation can no longer be used, so it leaves
        // the list and listeners are told.
        if (seat >= 0 && seat < t.getGamePlayers() && t.isAllPlaying) {
            // if we know that the table is playable - remove invite
            removeInvite(t)
        }

        // For the user's own join, myTable is set first because the game-state calls and the
        // activity launch below read it.
        if (p == currentPlayer) {
            Log.d("I'm joining table: " + t.getTid())

            myTable = t

            // The text is the joined-table string followed by the table number in angle brackets.
            // It goes to t's chat by tid, so the disable-chat setting can suppress it.
            val message = String.format("%s <%s>.", BaseApplication.getInstance().getString(R.string.TABLE_JOINED), t.getTableNumber())
            showMessage(message, t.getTid(), 0)


            // The game state is told and the game screen opened only when the user was not already
            // seated at this table, that is, neither flag was set by the seat scan above.
            if (isNewTable == false && isObserving == false) {

                Log.d(javaClass.getSimpleName(), "Launching game activity from DataProvider, tablePlayerJoined")

                myTable?.getGameState()?.onPlayerJoined(currentPlayer)
                myTable?.getGameState()?.onStartOpenGame()

                val currentActivity = BaseActivity.getCurrentActivity() as AppCompatActivity
                val activityNavigator = ActivityNavigator(currentActivity)
                activityNavigator.startGameActivity()
            }

            // Invoked after the navigation, and only for the user's own join.
            callback?.invoke()
        }

        // Applies only while the user is seated at this table and holds a playing seat there, and
        // only for other players joining.
        if (currentPlayer?.isMyTable(t) == true) {
            if (currentPlayer?.isPlaying(t) == true && p !== currentPlayer) {
                SoundEngine.getInstance().playSound(SoundEngine.Sound.BELL, SoundEngine.Category.JOIN_TABLE)
            }
            // another player taking a playing seat at the user's own playing table: the state tells whether the table is full now
            if (currentPlayer?.isPlaying(t) == true && p !== currentPlayer && seat >= 0 && seat < t.getGamePlayers()) myTable?.getGameState()?.onPlayerJoined(p)
        }

        ++tablesListVersion
    }

    /**
     * Starts the table notification service only while the user has a table. The observed table is
     * looked up by observationTableID. Example: with observationTableID of -1 the lookup returns
     * null, which differs from myTable, so the notification starts if the setting allows. If it
     * equals myTable's tid, nothing starts. observationTableID is then reset to -1 either way.
     */
    fun showServiceNotification() {
        if (myTable != null) {
            val sedTabl = tables.get(observationTableID)

            val prefs = SettingPreferences.getInstance()
            val isNotificationShowed = prefs.showNotification
            if (sedTabl != myTable && isNotificationShowed) {
                val appContext: Context = BaseApplication.getInstance().getApplicationContext()
                val notification = Intent(appContext, NotificationService::class.java)
                notification.putExtra("table_num", myTable!!.getTableNumber())
                appContext.startService(notification)
            }
            this.observationTableID = -1
        }
    }

    /**
     * Stops the service unconditionally, whether or not it was started.
     */
    fun hideServiceNotification() {
        val appContext: Context = BaseApplication.getInstance().getApplicationContext()
        appContext.stopService(Intent(appContext, NotificationService::class.java))
    }

    /**
     * Unseats a player. If the user leaves their own table, local table state is torn down and the
     * main hall opens. If another human leaves the user's table, a chat line is posted and the
     * game state is told. If a phantom bot leaves and forced is false, the call is ignored. An
     * empty table is removed along with its invitation.
     */
    fun tablePlayerLeft(tid: Int, pid: Int, seatIndex: Int, forced: Boolean) {
        if (tid < 0 || pid < 0) {
            Log.w("Error on tablePlayerLeft: invalid params: " + tid + ", " + pid)
            return
        }
        val t = tables.get(tid)
        if (t == null) {
            Log.w("Error on tablePlayerLeft: table doesn't exist: " + tid + ", " + pid)
            return
        }
        var p = players.get(pid)
        if (p == null) {
            Log.w("Error on tablePlayerLeft: player doesn't exist: " + tid + ", " + pid)
            return
        }

        // A seat index outside 0..11 means the server gave none, so the player's recorded seat is
        // used. A valid index takes the occupant of that seat instead, and the pid then serves
        // only to check that the player is known.
        var seat = seatIndex
        if (seat < 0 || seat >= 12) {
            seat = p.getSeat(t)
        } else {
            p = t.getPlayer(seat)
        }

        if (p == null) {
            Log.w("Error on tablePlayerLeft: cannot find the player who left the table: " + tid + ", " + pid)
            return
        }

        // When the user leaves but myTable is already null, for example after leaveTable cleared
        // it, the call returns without touching seats or the version.
        if (p == currentPlayer && currentPlayer != null && currentPlayer!!.isMyTable(t)) {
            if (myTable == null) {
                return
            }
            Log.d("DataProvider.tablePlayerLeft; myTable and me leaving")
            val appContext: Context = BaseApplication.getInstance()
            // stopNotification must run before removeTable because it reads myTable's number for
            // the "you left" message.
            stopNotification(appContext)
            removeTable()
            val currentActivity = BaseActivity.getCurrentActivity() as AppCompatActivity
            val activityNavigator = ActivityNavigator(currentActivity)
            activityNavigator.startMainHallActivity(true)

            return
        }
        // Only departures from the user's own table produce chat lines and game-state callbacks.
        // Departures elsewhere skip straight to unseating.
        if (p != currentPlayer && currentPlayer != null) {
            if (currentPlayer!!.isMyTable(t)) {
                if (p.isBotPlayer() == false) {
                    var playerType = BaseApplication.getInstance().getString(R.string.MB_WATCHER)
                    if (seat >= 0 && seat < t.getGamePlayers()) {
                        playerType = BaseApplication.getInstance().getString(R.string.MB_PLAYER)
                        // onPlayerLeft is reserved for playing seats. A watcher's departure only
                        // produces the chat line.
                        myTable?.getGameState()?.onPlayerLeft(p)
                    }
                    val text = BaseApplication.getInstance().getString(R.string.MB_LEFTBOARD)
                    val message = String.format("%s%s (%s) %s", "> ", p.getName(), playerType,
                            text)
                    showMessage(message, t.getTid(), 0)
                    if (myTable != null) {
                        myTable!!.getGameState()?.opponentLeftTable()
                    }
                } else {
                    // A phantom bot leaving without force is ignored entirely: it keeps its seat
                    // and the version is not bumped.
                    if (p.isPhantomBot() && !forced) {
                        return
                    }
                }
            }
        }

        p.setTable(null)
        // getSeat may return an index outside 0..11, so the seat is only cleared when it falls in
        // that range.
        if (seat >= 0 && seat < 12) t.setPlayer(seat, null)

        // A table with no one left is dropped from the map, and any invitation to it is withdrawn
        // first so listeners stop offering it.
        if (!t.hasPlayers()) {
            removeInvite(t)
            tables.remove(tid)
        }

        ++tablesListVersion
    }

    /**
     * Local teardown of the user's table. The user is unseated, the table is dropped from the map
     * if it is now empty or phantom, its game state is reset, and myTable is cleared. No message
     * is sent to the server here; leaveTable sends that separately.
     */
    private fun removeTable() {
        val seat = currentPlayer?.getSeat(myTable) ?: 0
        
        currentPlayer?.setTable(null)
        if (seat >= 0 && seat < 12) myTable?.setPlayer(seat, null)

        if (myTable != null && (!myTable!!.hasPlayers() || myTable!!.isPhantomTable())) {
            val t = myTable
            if (t != null) {
                removeInvite(t)
                tables.remove(t.getTid())
            }
        }

        if (myTable != null) {
            myTable!!.resetGameState()
        }

        myTable = null

        ++tablesListVersion
    }

    /**
     * Appends to the lobby chat and bumps the messages version so chat views refetch.
     */
    private fun chatLineRecieved(l: ChatLineModel?) {
        lobbyChatLines.add(l)
        ++messagesListVersion
    }

    /**
     * Posts a system line with no sender. inWhich is one of the IN_* constants or a table id.
     */
    fun showMessage(text: String, inWhich: Int, textColor: Int) {
        showMessage(-1, -1, null, 0, text, inWhich, textColor)
    }

    private fun showMessage(name: String?, nameColor: Int, text: String, inWhich: Int, textColor: Int) {
        showMessage(-1, -1, name, nameColor, text, inWhich, textColor)
    }

    /**
     * Routing works as follows. IN_ALL goes to the lobby only. IN_BOTH goes to the current
     * player's table, if any, and then the lobby. IN_TBL goes to that table only. Any other value
     * is treated as a tid: the line is dropped if the table is unknown, or if the disable-chat
     * setting applies.
     */
    private fun showMessage(senderPid: Int, recieverPid: Int, name: String?, nameColor: Int, text: String, inWhich: Int, textColor: Int) {
        val line = ChatLineModel(senderPid, recieverPid, name, nameColor, text, textColor)

        when (inWhich) {
            IN_ALL -> chatLineRecieved(line)
            IN_BOTH -> {
                currentPlayer?.getTable()?.chatLineRecieved(line)
                chatLineRecieved(line)
            }
            IN_TBL -> currentPlayer?.getTable()?.chatLineRecieved(line)
            else -> {
                val t = tables.get(
                    inWhich
                )
                if (t != null) {
                    // Table chat may be disabled in settings, unless the current player is not a player
                    if ((currentPlayer == null || currentPlayer!!.isNotPlayer == false) && SettingPreferences.getInstance()
                            .disallowChatMessagesPref
                    ) {
                        return
                    }
                    t.chatLineRecieved(line)
                }
            }
        }
    }

    /**
     * Only when the game id is not 9 and the locale is not English does this try each
     * LocalizableMessage pattern in declaration order. The first one that matches and formats
     * wins. A formatting exception is logged and the next pattern is tried. If nothing fits, the
     * original text comes back. Example: "Score: 3 - 5" yields the localized score string filled
     * with "3" and "5".
     */
    private fun localizeChatText(text: String): String {
        val g: Game? = Game.getInstance()
        if (g?.getGameId() != 9) {
        if (shouldAttemptToLocalize == false) {
            return text
        }

        Log.d("Trying to localize chat message: " + text)

        for (msg in LocalizableMessage.values()) {
            if (msg.matches(text)) {
                try {
                    return msg.localize(text)
                } catch (e: java.lang.Exception) {
                    if (Log.LOG_ENABLED) {
                        Log.e("Cannot localize " + text)
                        e.printStackTrace()
                    }
                }
            }
        }

        Log.w("Cannot localize chat message: " + text)
        }

        return text
    }

    /**
     * Turns one server chat packet into chat lines according to its MessageType. Sender name
     * colour is blue for money players and black otherwise, while the text colour comes from the
     * parsed color string. Muted senders are dropped for INDIV, ALL and TABLE. COMMAND and unknown
     * types are ignored.
     */
    fun gotChatMessage(type: Byte, senderPid: Int, recieverPid: Int, tid: Int, txt: String, color: String) {
        var txt = txt
        Log.d("Recieved chat messag of type " + MessageType.fromByte(type) + ": " + txt)

        // The colour is parsed before the type is examined, so even messages that are then ignored
        // must carry a parseable color string.
        val colorVal = parseColor(color)
        when (MessageType.fromByte(type)) {
            MessageType.GOD -> {
                val g = Game.getInstance()
                // Unless the game id is 9, GOD messages are only shown when they start with one of
                // these three prefixes; all others are discarded.
                if (g.getGameId() != 9 && !txt.startsWith("Hi ") && !txt.startsWith("Reconnection ") && !txt.startsWith(
                        "You"
                    )
                ) {
                    return
                }

                if (g.getGameId() != 9) {
                    // Cuts the tip and the one character before it. Example: "Hi Bob, welcome TIP
                    // OF THE DAY: x" has the marker at 16 and keeps "Hi Bob, welcome". The prefix
                    // filter above guarantees the marker cannot sit at index 0.
                    val index = txt.indexOf("TIP OF THE DAY:")
                    if (index != -1) {
                        txt = txt.substring(0, index - 1)
                    }
                }

                showMessage("> " + localizeChatText(txt), IN_BOTH, colorVal)
            }
            MessageType.INFO -> showMessage(localizeChatText(txt), IN_TBL, colorVal)
            MessageType.INDIV -> {
                // A private message is shown with the sender's name in both lobby and table. The
                // receiver recorded is the user's own pid rather than the packet's receiver.
                val pInd = players.get(senderPid)
                if (pInd != null) {
                    if (pInd.isMuted() == false) {
                        val unformat = ": %s"
                        showMessage(
                            senderPid, currentPlayerPid, pInd.getName(),
                            if (pInd.isMoneyPlayer()) Color.BLUE
                            else Color.BLACK, String.format(unformat, txt), IN_BOTH, colorVal
                        )
                    }
                }
            }
            // A lobby broadcast from an unmuted known sender goes to the lobby only, labelled with
            // the "all" target.
            MessageType.ALL -> {
                val pAll = players.get(senderPid)
                if (pAll != null) {
                    if (pAll.isMuted() == false) {
                        val nameAll = pAll.getName()
                        val unformat = "%s%s: %s"
                        showMessage(
                            nameAll,
                            if (pAll.isMoneyPlayer()) Color.BLUE
                            else Color.BLACK, String.format(
                                unformat, "> ", getString(R.string.chat_target_all), txt
                            ), IN_ALL, colorVal
                        )

                        // A tournament director's message is resent to all tables
                        if (tournament != null && pAll.isTD) {
                            // The recursion below runs over a snapshot of the tables. It uses the
                            // TABLE type, which never recurses again, so one level deep is the
                            // limit. A null table is sent as tid 0.
                            val sentToTables = ArrayList<BaseTable?>(tables.values)
                            for (curTable in sentToTables) {
                                gotChatMessage(
                                    MessageType.TABLE.value.toByte(),
                                    senderPid,
                                    recieverPid,
                                    curTable?.getTid() ?: 0,
                                    txt,
                                    color
                                )
                            }
                        }
                    }
                }
            }
            MessageType.YOU -> {
                // Example: tid -1 with receiver 42 routes to IN_BOTH. tid -1 with receiver -1
                // routes to the lobby only. Any tid of 0 or more routes to that table's chat.
                val forWhere: Int = if (tid >= 0) tid
                else if (recieverPid != -1) IN_BOTH
                else IN_ALL
                showMessage(
                    currentPlayerPid, recieverPid,
                    currentPlayer?.getName(),
                    if (currentPlayer?.isMoneyPlayer() == true) Color.BLUE
                    else Color.BLACK,
                    String.format(": %s", txt), forWhere, colorVal
                )
            }
            // Table chat is localized and routed by tid, so it is subject to the table-chat
            // setting in showMessage.
            MessageType.TABLE -> {
                val pTbl = players.get(senderPid)
                if (pTbl != null) {
                    if (pTbl.isMuted() == false) {
                        showMessage(
                            senderPid,
                            recieverPid,
                            pTbl.getName(),
                            if (pTbl.isMoneyPlayer()) Color.BLUE
                            else Color.BLACK,
                            String.format("%s %s", "> ", localizeChatText(txt)),
                            tid,
                            colorVal
                        )
                    }
                }
            }
            MessageType.COMMAND -> {}
            else -> {}
        }
    }

    /**
     * Stores statistics for any known player. The current-player stat listeners fire for every
     * update, whether or not the pid is the user's. The players version is not bumped.
     */
    fun updatePlayerStat(pid: Int, stat: Player.Stat?) {
        if (pid < 0) {
            Log.e("Cannot update stat: invalid player " + pid)
            return
        }

        val player = players.get(pid)
        if (player == null) {
            Log.e("Cannot update stat: player does not exist " + pid)
            return
        }

        player.setStatistics(stat)

        for (l in currentPlayerStatListeners) {
            l!!.onCurrentPlayerStatChange()
        }
    }

    /**
     * Decodes avatar bytes into a Bitmap at default density and stores it under the size mapped
     * from type. BitmapFactory returns null for undecodable data, and the setDensity call on that
     * null throws inside the try, so the catch turns bad data into an early return.
     */
    fun updatePlayerAvatar(pid: Int, type: Int, data: ByteArray) {
        val p = players.get(pid)
        if (p == null) {
            Log.w("Cannot update avatar: cannot find player " + pid)
            return
        }

        var bitmap: Bitmap?

        try {
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.size)
            bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT)
        } catch (e: java.lang.Exception) {
            if (Log.LOG_ENABLED) {
                Log.w("Cannot update avatar: cannot decode avatar for player " + pid)
                e.printStackTrace()
            }
            return
        }

        p.setAvatar(Player.AvatarSize.fromInt(type), bitmap)

        ++playersListVersion
    }

    /**
     * An unknown pid or mode code is ignored. NORMAL for the user's own pid echoes the same byte
     * back to the server. SLEEP and WAKEUP toggle the away flag and bump the players version. BOT
     * marks the player as a bot without a version bump.
     */
    fun gotAliveMode(pid: Int, mode: Byte) {
        val p = players.get(pid) ?: return
        val amode = AliveMode.fromByte(mode) ?: return

        when (amode) {
            DataProvider.AliveMode.NORMAL -> {
                if (currentPlayerPid == pid) {
                    tcpClientActionProvider.sendAlive(mode)
                }
            }

            DataProvider.AliveMode.SLEEP, DataProvider.AliveMode.WAKEUP -> {
                p.setAway(amode == AliveMode.SLEEP)
                ++playersListVersion
            }

            DataProvider.AliveMode.BOT -> p.setBot(true) //immedetly change to bot
        }
    }

    /**
     * Checks run in this order: a valid and known table; do-not-disturb auto-declines anything but
     * a DECLINE notice; ONLY_FREE mode silently skips paid tables without replying. Then IND, ALL
     * and SIMILAR invitations to tables with a free playing seat are recorded and sounded. A
     * DECLINE posts a notice to that table's chat.
     */
    fun gotInvite(tid: Int, type: InviteType) {
        if (tid < 0) {
            Log.w("Error on gotInvite: invalid params: " + tid)
            return
        }
        val t = tables.get(tid)
        if (t == null) {
            Log.w("Error on gotInvite: table doesn't exist: " + tid)
            return
        }

        if (doNotDisturb == true && type !== InviteType.DECLINE) {
            // The decline goes to the table owner, so the inviter learns of it without the user
            // seeing anything.
            tcpClientActionProvider.sendInvite(t.getOwner(), tid, InviteType.DECLINE)
            return
        }

        // don't accept invitation if mode is ONLY_FREE and the table is paid
        if (Mode.getCurrentMode() === Mode.ONLY_FREE && t.getOpt().cost != 0) {
            return
        }

        when (type) {
            InviteType.IND, InviteType.ALL, InviteType.SIMILAR -> {
                if (t.isAllPlaying == true) {
                    return
                }
                // Broadcast invitations (ALL, SIMILAR) are recorded only for a known user who is
                // not at this table and is flagged isNotPlayer. Individual invitations are
                // recorded whenever the table has room.
                val filterInvites = currentPlayer != null && !currentPlayer!!.isMyTable(t)
                        && currentPlayer!!.isNotPlayer
                if (filterInvites || type === InviteType.IND) {
                    addInvite(t)
                    // ALL invitations also post a lobby line under the owner's name, unless the
                    // user ignores that owner.
                    if (type === InviteType.ALL && t.getOwner() > -1) {
                        val pAll = players.get(t.getOwner())
                        if (pAll != null) {
                            if (pAll.isIgnored == false) {
                                val nameAll = pAll.getName()
                                var unformat = ">>%s: %s <%s>."
                                var message = String.format(
                                    unformat, getString(R.string.chat_target_all),
                                    getString(R.string.chat_you_are_invited),
                                    t.getTableNumber()
                                )
                                showMessage(
                                    nameAll,
                                    if (pAll.isMoneyPlayer) Color.BLUE
                                    else Color.BLACK,
                                    message,
                                    DataProvider.IN_ALL,
                                    0
                                )
                            }
                        }
                    }
                    SoundEngine.getInstance().playSound(SoundEngine.Sound.INFO,
                            SoundEngine.Category.INVITATION)
                }
            }
            // A decline of the user's own invitation is shown in that table's chat by tid.
            InviteType.DECLINE -> {
                val message = BaseApplication.getInstance().getString(R.string.chat_your_invitation_declined)
                showMessage(message, tid, 0)
            }
            else -> {}
        }
    }

    /**
     * Stores country data for a known player and notifies every country listener. No list version
     * is bumped, so views that poll only the players version will not see the change.
     */
    fun goFingerPlayer(pid: Int, country: String?, countryCode: String?) {
        if (pid < 0) {
            Log.w("stat for player " + pid)
            return
        }
        val player = getPlayer(pid)
        if (player == null) {
            Log.w("player doesn't exist, pid=" + pid)
            return
        }
        player.setCountry(country)
        player.setCountryCode(countryCode)
        for (cl in countryListeners) {
            cl!!.countryChange()
        }
    }

    /**
     * A LAG_REQ is answered right away with LAG_RES, echoing pid and time with tid -1. Any other
     * mode carries a lag value, applied only when tid is negative and the player is known, after
     * which lag listeners are told.
     */
    fun gotLagMode(mode: Int, pid: Int, tid: Int, time: Long) {
        if (mode == TCPClient.LagMode.LAG_REQ.value) {
            tcpClientActionProvider.sendLagMode(TCPClient.LagMode.LAG_RES, pid, -1, time)
        } else {
            val player = players.get(pid)
            if (player != null && tid < 0) {
                player.setLag(time)
                for (ll in lagListeners) {
                    ll!!.lagChange()
                }
            }
        }
    }

    /**
     * Forwards a game action to myTable's game state once these checks pass: a table is active,
     * the tid is valid and known, the action code is known, and the acting player sits at that
     * table. A pid of -1 or lower stands for the user. END and BREAK clear the round id, and TRNID
     * parses the ASCII payload as the new round id and decoder seed.
     */
    fun gotGame(pid: Int, tid: Int, cmd: Int, data: ByteArray?) {
        if (myTable == null) {
            Log.w("Got game, but no table is currently active: " + tid + ", " + pid + ", " + cmd)
            return
        }
        if (tid < 0) {
            Log.w("Error on gotGame: invalid params: " + tid + ", " + pid + ", " + cmd)
            return
        }
        val t = tables.get(tid)
        if (t == null) {
            Log.w("Error on gotGame: table doesn't exist: " + tid + ", " + pid + ", " + cmd)
            return
        }
        val action = BaseGameState.Action.fromInt(cmd)

        if (action == null) {
            Log.w("Error on gotGame: unknown action: " + tid + ", " + pid + ", " + cmd)
            return
        }

        var player =  getPlayer(pid)
        if (pid <= -1) player = currentPlayer

        if (player == null || !player.isMyTable(t)) {
            Log.w("Error on gotGame: player doesn't exist or is not playing on table: " + tid + ", " + pid + ", " + cmd)
            return
        }

        if (cmd == BaseGameState.Action.END.value || cmd == BaseGameState.Action.BREAK.value) {
            trid = -1
            decoder.setStringBase(String.format("%d", trid))
        } else if (cmd == BaseGameState.Action.TRNID.value && data != null) {
            trid = String(data, Charsets.US_ASCII).toLong()
            decoder.setStringBase(String(data, Charsets.US_ASCII))
        }

        // The action goes to myTable's state, not t's. The tid check only confirms the table
        // exists and that the player sits at it.
        myTable?.getGameState()?.onActionRecieved(player, action, data)
    }

    /**
     * Hands a full game snapshot (status, turn, clocks, move list) to the game state. It is
     * accepted only for the table the user sits at.
     */
    fun gotGameProgress(status: Byte, tid: Int, turn: Byte, times: IntArray?, moves: String) {
        if (tid < 0) {
            Log.w("Error on gotGameProgress: invalid params: " + tid)
            return
        }
        val t = tables.get(tid)
        if (t == null) {
            Log.w("Error on gotGameProgress: table doesn't exist: " + tid)
            return
        }
        if (t !== myTable) {
            Log.w("Error on gotGameProgress: i'm not playing on table: " + tid)
            return
        }

        if (Log.LOG_ENABLED) {
            Log.d("Game progress recieved: " + moves)
        }

        myTable?.getGameState()?.loadGame(status, turn, times, moves)
    }

    /**
     * The move is decoded before any validation, so the decoder runs even for events that are then
     * discarded. pid -3 is accepted despite being negative and is delivered with a null player.
     * Other pids must be known and seated at the table.
     */
    fun gotMove(pid: Int, tid: Int, time: Int, move: ByteArray?) {
        val decodedMove = decoder.decode(move)

        if ((pid < 0 && pid != -3) || tid < 0) {
            Log.w("Error on gotMove: invalid params: " + tid + ", " + pid)
            return
        }
        val t = tables.get(tid)
        if (t == null) {
            Log.w("Error on gotMove: table doesn't exist: " + tid + ", " + pid)
            return
        }
        if (t !== myTable) {
            Log.w("Error on gotMove: i'm not playing on this table: " + tid + ", " + pid)
            return
        }
        if (pid == -3) {
            myTable?.getGameState()?.onMoveRecieved(null, decodedMove)
            return
        }
        val p = players.get(pid)
        if (p == null) {
            Log.w("Error on gotMove: player doesn't exist: " + tid + ", " + pid)
            return
        }
        if (!p.isMyTable(t)) {
            Log.w("Error on gotMove: player is not playing on the table: " + tid + ", " + pid)
            return
        }
        myTable?.getGameState()?.onMoveRecieved(p, decodedMove)
    }

    /**
     * Score updates are only forwarded when the tid names the user's own table.
     */
    fun gotScore(type: Int, tid: Int, score: IntArray?) {
        if (tid < 0) {
            Log.w("Error on gotScore: invalid params: " + tid)
            return
        }
        val t = tables.get(tid)
        if (t == null) {
            Log.w("Error on gotScore: table doesn't exist: " + tid)
            return
        }
        if (t !== myTable) {
            Log.w("Error on gotScore: i'm not playing on this table: " + tid)
            return
        }
        myTable!!.getGameState()?.onScoresRecieved(type, score)
    }

    /**
     * Same checks as gotScore, then the deal string goes to the game state of the user's table.
     */
    fun gotDeal(type: Int, tid: Int, deal: String?) {
        if (tid < 0) {
            Log.w("Error on gotScore: invalid params: " + tid)
            return
        }
        val t = tables.get(tid)
        if (t == null) {
            Log.w("Error on gotScore: table doesn't exist: " + tid)
            return
        }
        if (t !== myTable) {
            Log.w("Error on gotScore: i'm not playing on this table: " + tid)
            return
        }
        myTable!!.getGameState()?.onDealRecieved(type, deal)
    }

    /**
     * Unlike the other game handlers, this reaches any known table's game state, not only the
     * user's.
     */
    fun gotNetDelay(tid: Int, hasDelay: Boolean) {
        if (tid < 0) {
            Log.w("Error on gotNetDelay: invalid params: " + tid)
            return
        }
        val t = tables.get(tid)
        if (t == null) {
            Log.w("Error on gotNetDelay: table doesn't exist: " + tid)
            return
        }

        t.getGameState()?.onGameDelayReceived(hasDelay)
    }

    /**
     * Integer.decode accepts forms such as "#00FF00", "0x00FF00" or plain decimal. OR-ing with
     * -0x1000000 (0xFF000000) forces full alpha, so "#00FF00" becomes 0xFF00FF00. A string decode
     * rejects throws NumberFormatException to the caller.
     */
    private fun parseColor(colorStr: String): Int {
        var result = Integer.decode(colorStr)
        result = result or -0x1000000 // Add alpha=0xff (full opaque)
        return result
    }

    /**
     * Player and table are looked up before the command is known and either may be null.
     * Chat-control commands print feedback to lobby and table. Reconnection and push-move commands
     * go to the target table's state only when there is no current player or the user sits there.
     * Timing commands convert seconds to milliseconds.
     */
    fun gotCommand(type: Int, pid: Int, tid: Int, par: Int) {
        val player = players.get(pid)
        val table = tables.get(tid)
        val command = GameCommand.fromValue(type)
        if (command == null) {
            Log.e("Unknown game command: " + type)
            return
        }

        Log.d("Got game command: " + command)

        when (command) {
            // With a known player the mute flag is set, which makes the chat handlers drop that
            // sender's lines. The name line and the full notice are both posted.
            GameCommand.MUTE -> {
                if (player != null) {
                    player.setMuted(true)

                    showMessage("> " + player.getName(), IN_BOTH, 0)

                    showMessage(
                        String.format(
                            "%s%s%s%s",
                            "> ",
                            player.getName(),
                            getString(R.string.MB_MUTE),
                            getString(R.string.COMMAND_ASK_HELP)
                        ), IN_BOTH, 0
                    )
                } else {
                    // With no matching player the notice names the room rather than a person.
                    showMessage(
                        String.format(
                            "%sroom%s%s", "> ",
                            getString(R.string.MB_MUTE), getString(R.string.COMMAND_ASK_HELP)
                        ), IN_BOTH, 0
                    )
                }
            }

            GameCommand.UNMUTE -> {
                if (player != null) {
                    player.setMuted(false)
                    showMessage(
                        String.format(
                            "%s%s%s%s",
                            "> ",
                            player.getName(),
                            getString(R.string.MB_UNMUTE),
                            getString(R.string.COMMAND_ASK_HELP)
                        ), IN_BOTH, 0
                    )
                } else {
                    showMessage(
                        String.format(
                            "%sroom%s%s", "> ", getString(R.string.MB_UNMUTE),
                            getString(R.string.COMMAND_ASK_HELP)
                        ), IN_BOTH, 0
                    )
                }
            }

            // Ignoring also mutes. Muting silences the player's chat, and the ignore flag
            // suppresses their ALL invitation announcements in gotInvite.
            GameCommand.IGNORE -> {
                if (player != null) {
                    player.setIgnored(true)
                    player.setMuted(true)
                    showMessage(
                        String.format(
                            "%s%s%s%s",
                            "> ",
                            player.getName(),
                            getString(R.string.MB_IGNORE),
                            getString(R.string.COMMAND_ASK_HELP)
                        ), IN_BOTH, 0
                    )
                }
            }

            // Lifts both flags together, so an ignored player's chat also returns.
            GameCommand.UNIGNORE -> {
                if (player != null) {
                    player.setIgnored(false)
                    player.setMuted(false)
                    showMessage(
                        String.format(
                            "%s%s%s%s",
                            "> ",
                            player.getName(),
                            getString(R.string.MB_UNIGNORE),
                            getString(R.string.COMMAND_ASK_HELP)
                        ), IN_BOTH, 0
                    )
                }
            }

            // Admins see the extra help text after the common one.
            GameCommand.HELP -> {
                showMessage("> " + getString(R.string.COMMAND_HELP), IN_BOTH, 0)
                if (currentPlayer != null && currentPlayer!!.isAdmin()) {
                    showMessage(
                        "> " + getString(R.string.COMMAND_HELP_TD),
                        IN_BOTH, 0)
                }
            }

            // Routed by tid, so the notice only appears when that table is known and table chat is
            // allowed.
            GameCommand.COLORED -> showMessage(
                String.format(
                    "%s%s%s", "> ",
                    getString(R.string.MB_COLORED), getString(R.string.COMMAND_ASK_HELP)
                ), tid, 0
            )
            GameCommand.UNCOLORED -> showMessage(
                String.format(
                    "%s%s%s", "> ",
                    getString(R.string.MB_UNCOLORED), getString(R.string.COMMAND_ASK_HELP)
                ), tid, 0
            )
            // These commands reach the table's game state with the acting player and parameter,
            // which may be null and any integer. Tables the user is not at are logged and skipped.
            GameCommand.POSTPONE, GameCommand.R_ENABLE, GameCommand.R_STOP, GameCommand.R_WAIT, GameCommand.PM_REQ, GameCommand.PM_WAIT, GameCommand.PM_INFO -> {
                if (table != null && (currentPlayer == null || currentPlayer!!.isMyTable(table))) {
                    table.getGameState()?.onReconnectionRecieved(command, player, par)
                } else {
                    Log.e("Discarding command: " + command + " (wrong table" + tid + ")")
                }
                return
            }
            GameCommand.PM_URGE -> {
                if (table != null && (currentPlayer == null || currentPlayer!!.isMyTable(table))) {
                    table.getGameState()?.onUrgeRecieved()
                } else {
                    Log.e("Discarding command: " + command + " (wrong table" + tid + ")")
                }
                return
            }
            GameCommand.ALERT -> SoundEngine.getInstance().playSound(
                SoundEngine.Sound.BEEP,
                SoundEngine.Category.GLOBAL
            )

            // par is in seconds. Example: 90 sets a default of 90000 ms.
            GameCommand.RECONNECTION_TIME -> {
                ReconnectionTimer.setDefaultReconnectionTime(1000 * par.toLong())
                Log.d("Reconnection time changed to $par")
            }

            // par is in seconds. Example: 30 sets the ping interval to 30000 ms for the client.
            GameCommand.PING_TIME -> {
                TCPClient.setPingInterval(1000 * par.toLong())
                Log.d("Ping time changed to $par")
            }
            // Any known table's state is updated, with no check that the user sits there; a par of
            // 1 means visible and anything else means hidden.
            GameCommand.START_BUTTON_VISIBLE -> {
                if (table != null) {
                    table.getGameState()?.onStartButtonVisibility(par == 1)
                }
                return
            }
            else -> {}
        }
    }

    /**
     * Got a string command.
     */
    fun gotStringCommand(type: Int, command: String) {
        // Only SCORE has an effect, and only while the user has a table. Other known string
        // commands are just logged.
        val stringCommand = GameStringCommand.fromValue(type)
        if (stringCommand == null) {
            Log.e("Unknown game string command: " + type)
            return
        }

        Log.d("Got game string command: " + command)

        when (stringCommand) {
            GameStringCommand.SCORE -> {
                if (myTable != null) {
                    myTable!!.getGameState()?.onScoresRecieved(command)
                }
            }
            else -> Log.d("Recieved string command " + stringCommand + ": " + command)
        }
    }

    /**
     * Updates the user's balance from a server money message and reports the change. An unknown
     * type falls back to OK, which reports only the balance. Messages for other players are
     * refused.
     */
    fun gotMoney(money: Float, pid: Int, typeInt: Int) {
        val p = players.get(pid)

        var type = MoneyMessageType.fromValue(typeInt)
        if (type == null) {
            type = MoneyMessageType.OK
        }
        if (p == null) {
            Log.w("Cannot parse money message for player: " + pid + " reason: player not found")
            return
        }
        if (pid != currentPlayerPid) {
            Log.w("Recieved money for other player: " + pid)
            return
        }

        // Round to cents
        val parsedMoney = Math.round(money * 100.0f) / 100.0f

        val message: StringBuilder = StringBuilder()

        message.append("> ")

        // Deltas are computed against the account value still stored on the player, so setAccount
        // must come after this. Example: stored 10.00, new 12.50; WIN reports 2.50, and START
        // would report the fee as stored minus new.
        when (type) {
            MoneyMessageType.WIN -> message.append(
                String.format(
                    getString(R.string.chat_message_mini_tourney_win),
                    String.format("%.2f", parsedMoney - (p.getAccount()))
                )
            )
            MoneyMessageType.START -> message.append(
                String.format(getString(R.string.chat_message_mini_tourney_fee),
                        String.format("%.2f", (p.getAccount()) - parsedMoney))
            )
            MoneyMessageType.ABORT -> message.append(
                String.format(getString(R.string.chat_message_mini_tourney_refunded),
                        String.format("%.2f", parsedMoney - (p.getAccount()))
                )
            )
            else -> { // OK
            }
        }

        message.append(
            String.format(
                getString(R.string.chat_message_balance),
                String.format("%.2f", parsedMoney)
            )
        )

        val accountBalance = parsedMoney

        p.setAccount(accountBalance)
        // Keeps the HTTP user info in step, so haveSufficientFunds sees the new balance.
        HTTPClient.getInstance().currentUserInfo.accountBalance = accountBalance

        showMessage(message.toString(), IN_BOTH, 0)
    }

    /**
     * Swaps the first two players named in the array on a known table. The array must hold at
     * least two ids; unknown pids are passed on as null.
     */
    fun gotPlayersSwap(tid: Int, playersIds: IntArray) {
        val gameTable = getTable(tid)
        if (gameTable != null) {
            gameTable.swapPlayers(getPlayer(playersIds[0]), getPlayer(playersIds[1]))
        }
    }

    override fun getPlayersListVersion(): Int {
        return playersListVersion
    }

    /**
     * Returns a new list, so callers may change it freely. Its order follows the HashMap and is
     * not stable.
     */
    override fun getPlayersList(): MutableList<Player?>? {
        return ArrayList<Player?>(players.values)
    }

    /**
     * REAL_PLAYER leaves out bots. A null filter, or any other value, returns every known player.
     */
    fun getPlayersList(filter: PlayerFilter?): MutableList<Player?>? {
        when (filter) {
            PlayerFilter.REAL_PLAYER -> {
                val result: MutableList<Player?> = ArrayList<Player?>()
                for (p in players.values) {
                    if (p!!.isBotPlayer() == false) {
                        result.add(p)
                    }
                }
                return result
            }

            else -> return ArrayList<Player?>(players.values)
        }
    }

    override fun getMessagesListVersion(): Int {
        return messagesListVersion
    }

    /**
     * Only lobby lines are kept here; table chat goes to each table's own model.
     */
    override fun getMessages(): MutableList<ChatLineModel?>? {
        return ArrayList<ChatLineModel?>(lobbyChatLines)
    }

    override fun getChatTitle(): String {
            return if (tournament != null) BaseApplication.getInstance()
                .getString(R.string.chat_title_tournament)
            else BaseApplication.getInstance().getString(R.string.chat_title)
        }

    /**
     * -1 marks this chat as the lobby rather than a table.
     */
    override fun getChatTableId(): Int {
            return -1
        }

    override fun getTablesListVersion(): Int {
        return tablesListVersion
    }

    fun getTable(tid: Int): BaseTable? {
        return tables.get(tid)
    }

    override fun getTables(): MutableList<BaseTable?>? {
        return ArrayList<BaseTable?>(tables.values)
    }

    /**
     * Unlike country and lag listeners, current-player listeners are not checked for duplicates,
     * so adding one twice makes it fire twice.
     */
    fun addOnCurrentPlayerChangeListener(l: OnCurrentPlayerChangeListener) {
        currentPlayerListeners.add(l)
    }

    fun removeOnCurrentPlayerChangeListener(l: OnCurrentPlayerChangeListener?) {
        currentPlayerListeners.remove(l)
    }

    fun addOnCurrentPlayerStatChangeListener(l: OnCurrentPlayerStatChangeListener) {
        currentPlayerStatListeners.add(l)
    }

    fun removeOnCurrentPlayerStatChangeListener(l: OnCurrentPlayerStatChangeListener?) {
        currentPlayerStatListeners.remove(l)
    }

    /**
     * Adds a table once and pushes a snapshot to listeners; a repeat invitation from the same
     * table changes nothing and notifies no one.
     */
    private fun addInvite(t: BaseTable?) {
        if (!activeIncomingInvitations.contains(t)) {
            activeIncomingInvitations.add(t)
            val invitations = ArrayList<BaseTable?>(activeIncomingInvitations)
            for (l in invintationListeners) {
                l!!.onInvitationsListChanged(invitations)
            }
        }
    }

    /**
     * Listeners are notified only when the table was actually listed.
     */
    private fun removeInvite(t: BaseTable?) {
        val index =
            activeIncomingInvitations.indexOf(t)
        if (index != -1) {
            activeIncomingInvitations.removeAt(index)
            val invitations = ArrayList<BaseTable?>(activeIncomingInvitations)
            for (l in invintationListeners) {
                l!!.onInvitationsListChanged(invitations)
            }
        }
    }

    /**
     * Notifies with an empty list only when something was pending. Calling it on an empty list is
     * silent.
     */
    fun clearInvites() {
        if (activeIncomingInvitations.size > 0) {
            activeIncomingInvitations.clear()
            val invitations: List<BaseTable?> = emptyList()
            for (l in invintationListeners) {
                l!!.onInvitationsListChanged(invitations)
            }
        }
    }

    /**
     * Both options only dismiss the dialog; no purchase flow is started from here.
     */
    private fun showInsufficientTicketsDialog(title: String) {
        val builder = MessageBuilder()
        builder.setTitle(title)
        builder.setMessage(getString(R.string.join_table_too_poor))

        builder.addOption(getString(R.string.ok), InsufficientTicketsOkListener)
        builder.addOption(getString(R.string.buy_tickets),
                InsufficientTicketsBuyListener)

        Messenger.getInstance().postMessage(builder.create())
    }

    /**
     * Checks run in this order, and each failure shows its own dialog and returns false. First, a
     * balance change detected by the HTTP client asks for reconnection. Next, a user who is not a
     * money player is offered tickets. Finally, a balance below half the table cost is refused.
     * Example: cost 10 needs a balance of at least 5.
     */
    private fun haveSufficientFunds(context: Context, table: BaseTable): Boolean {
        val http = HTTPClient.getInstance()

        // Check if reconnection is required (player's balance changed)
        if (http!!.didBalanceChange()) {
            HTTPClient.showReconnectionRequaredDialog()
            return false
        }

        // Here the title numbers the table as tid + 1, whereas joinTable uses getTableNumber.
        val title = context.getString(R.string.join_table_error_1s_2s)
            .format(
                context.getString(R.string.join_l),
                (table.getTid() + 1).toString()
            )

        // Check if player is a money player
        val userInfo: HTTPUserInfo = http.currentUserInfo
        if (!userInfo.isMoneyPlayer) {
            val builder = MessageBuilder()
            builder.setTitle(title)
            builder.setMessage(context.getString(R.string.join_table_not_money))
            builder.addOption(context.getString(R.string.buy_tickets),
                NotMoneyBuyTicketsListener
            )

            Messenger.getInstance().postMessage(builder.create())

            return false
        }

        // The balance must cover at least half of the table cost
        if (http.currentUserInfo.accountBalance < table.getOpt().cost / 2) {
            showInsufficientTicketsDialog(title)
            return false
        }

        return true
    }

    /**
     * Paid tables must pass the funds check and then the EULA. Without acceptance, TermsActivity
     * opens with the table id and an is_invite flag, and false is returned. On success a join with
     * mode INVITED is sent and callback runs. The invitation stays listed until the table fills or
     * empties.
     */
    fun acceptInvite(context: Context, tableId: Int, acceptedEula: Boolean, callback: (() -> Unit)? = null): Boolean {
        val table = tables.get(tableId)

        val title = context.getString(R.string.join_table_error_1s_2s)
            .format(
                context.getString(R.string.join_l),
                (tableId + 1).toString()
            )

        if (table == null) {
            MessageBox.show(context, title, R.string.join_table_not_found)
            return false
        }

        if (table.isAllPlaying) {
            MessageBox.show(context, title, R.string.join_table_too_full)
            return false
        }

        // Check if user has sufficient funds to join the table
        if (table.getOpt().cost > 0 && !haveSufficientFunds(context, table)) {
            return false
        }

        // Check if user has accepted EULA
        if (table.getOpt().cost > 0 && !acceptedEula) {
            val intent = Intent(context, TermsActivity::class.java)
            intent.putExtra("table_id", tableId)
            intent.putExtra("is_invite", true)
            context.startActivity(intent)

            return false
        }

        tcpClientActionProvider.sendJoinTable(tableId, JoinMode.INVITED)
        if (callback != null) {
            callback()
        }

        return true
    }

    /**
     * Only a listed invitation can be rejected. A decline goes to the table owner, the entry is
     * dropped, and listeners get a snapshot. False covers null or unlisted tables.
     */
    fun rejectInvite(t: BaseTable?): Boolean {
        if (t != null) {
            if (activeIncomingInvitations.contains(t)) {
                tcpClientActionProvider.sendInvite(t.getOwner(), t.getTid(), InviteType.DECLINE)
                activeIncomingInvitations.remove(t)
                val invitations = ArrayList<BaseTable?>(activeIncomingInvitations)
                for (l in invintationListeners) {
                    l!!.onInvitationsListChanged(invitations)
                }
                return true
            }
        }

        return false
    }

    /**
     * Validates a user-started join. PLAY refuses full, invite-only and unaffordable tables. WATCH
     * refuses paid tables and tables closed to watchers. Other modes skip these checks. A paid
     * table still needs EULA acceptance, which opens the terms screen and returns false. Otherwise
     * the join goes to the server and callback runs; the local model changes only when the server
     * answers.
     */
    fun joinTable(context: Context, tid: Int, mode: JoinMode, acceptedEula: Boolean, callback: (() -> Unit)?): Boolean {
        val t = tables.get(tid)

        android.util.Log.d("DataProvide", "DataProvide.joinTable; start; myTable= "
                + myTable
                + (if (myTable != null) " ; myTableNum=" + myTable!!.getTableNumber() else ""))

        Log.d("DataProvide.joinTable; start; myTable= " + myTable
                + (if (myTable != null) " ; myTableNum=" + myTable!!.getTableNumber() else ""))

        if (t == null) {
            val title = context.getString(R.string.join_table_error_1s_2s)
                .format(
                    context
                        .getString(if (mode === JoinMode.PLAY) R.string.join_l else R.string.watch_l),
                    (tid + 1).toString()
                )
            MessageBox.show(context, title, R.string.join_table_not_found)
            return false
        }

        // Check if we can join the table
        when (mode) {
            JoinMode.PLAY -> {
                val title = context.getString(R.string.join_table_error_1s_2s)
                    .format(context.getString(R.string.join_l), t.getTableNumber())

                if (t.isAllPlaying) {
                    MessageBox.show(context, title, R.string.join_table_too_full)
                    return false
                }

                if (t.getOpt().inviteOnly) {
                    MessageBox.show(context, title, R.string.join_table_invite_only)
                    return false
                }

                // Check if user has sufficient funds to join the table
                if (t.getOpt().cost > 0 && !haveSufficientFunds(context, t)) {
                    return false
                }
            }
            JoinMode.WATCH -> {
                val title = context.getString(R.string.join_table_error_1s_2s)
                    .format(
                        context.getString(R.string.watch_l),
                        t.getTableNumber()
                    )

                if (t.getOpt().cost > 0) {
                    // The table has a watch ticket
                    MessageBox.show(context, title, R.string.join_table_no_watch_ticket)
                    return false
                }

                if (t.getOpt().noWatchers) {
                    MessageBox.show(context, title, R.string.join_table_no_watch_allowed)
                    return false
                }
            }
            else -> {}
        }

        // Check if user has accepted EULA
        if (t.getOpt().cost > 0 && !acceptedEula) {
            val currentActivity = context as AppCompatActivity
            val activityNavigator = ActivityNavigator(currentActivity)
            activityNavigator.startTermsActivity(tid)

            return false
        }

        android.util.Log.d("DataProvide", "DataProvide.joinTable; sendJoinTable; myTable= "
                + myTable
                + (if (myTable != null) " ; myTableNum=" + myTable!!.getTableNumber() else ""))

        Log.d("DataProvide.joinTable; sendJoinTable; myTable= " + myTable
                + (if (myTable != null) " ; myTableNum=" + myTable!!.getTableNumber() else ""))

        tcpClientActionProvider.sendJoinTable(tid, mode)
        if (callback != null) callback()

        return true
    }

    /**
     * Sends LEAVE for myTable and tears down local state at once, without waiting for the server.
     * The notification is hidden even when there is no table. startActivity asks the listener to
     * return to the main hall.
     */
    fun leaveTable(context: Context, startActivity: Boolean) {
        Log.d("DataProvide.leaveTable; start; myTable=" + myTable)

        hideServiceNotification()
        if (myTable == null) return

        tcpClientActionProvider.sendJoinTable(myTable!!.getTid(), JoinMode.LEAVE)
        Log.d("DataProvide.leaveTable; sendLeave; myTable= "
                + (if (myTable != null) myTable!!.getTableNumber() else ""))

        stopNotification(context)
        removeTable()

        if (startActivity) {
            val listener = DataProviderListener.getInstance()
            listener?.startMainHallActivityWhenLeaveTable()
        }
    }

    /**
     * Stops the notification service and posts the "you left" line with myTable's number to the
     * lobby. Callers must run it before removeTable clears myTable.
     */
    private fun stopNotification(context: Context) {
        val notification = Intent(context, NotificationService::class.java)
        context.stopService(notification)

        val msg = String.format(
            "%s <%s>.", context
                .getString(R.string.TABLE_YOU_LEFT), this.myTable?.getTableNumber()
        )
        showMessage(msg, IN_ALL, 0)
    }

    /**
     * A snapshot of pending invitations, copied on each read.
     */
    val invitationsList: MutableList<BaseTable?>?
        get() = ArrayList<BaseTable?>(activeIncomingInvitations)

    fun addOnInvitationsListChangeListener(l: OnInvitationsListChangeListener) {
        invintationListeners.add(l)
    }

    fun removeOnInvitationsListChangeListener(l: OnInvitationsListChangeListener?) {
        invintationListeners.remove(l)
    }

    fun getPlayer(pid: Int): Player? {
        return players.get(pid)
    }

    /**
     * Duplicates are skipped, so each listener is told once per change.
     */
    fun addCountryListener(l: CountryListener) {
        if (!countryListeners.contains(l)) {
            countryListeners.add(l)
        }
    }

    fun removeCountryListener(l: CountryListener?) {
        countryListeners.remove(l)
    }

    fun addLagListener(listener: LagListener) {
        if (!lagListeners.contains(listener)) {
            lagListeners.add(listener)
        }
    }

    fun removeLagListener(l: LagListener?) {
        lagListeners.remove(l)
    }

    /**
     * This overload accepts a textual move for any known table, with no check that the user sits
     * there.
     */
    fun gotMove(tid: Int, move: String?) {
        val t = tables.get(tid)
        if (t != null) {
            t.getGameState()?.onMoveRecieved(move)
        }
    }

    /**
     * Known English server phrases with the string resource used to localize each. Every pattern
     * is anchored with ^ and $, so matches requires the whole line. Capture groups supply the
     * format arguments. GREETINGS keeps the name in group 1 and replaces the second group with the
     * app name.
     */
    private enum class LocalizableMessage(stringId: Int, rxStr: String) {
        PRESSED_START(
            R.string.chat_message_pressed_start,
            "^Pressed 'Start'$"
        ),
        PRESSED_CONTINUE(
            R.string.chat_message_pressed_continue,
            "^Pressed 'Continue'$"
        ),
        I_RESIGN(
            R.string.chat_message_i_resign,
            "^I resign!$"
        ),
        PLEASE_MOVE(
            R.string.chat_message_please_move,
            "^Please move!$"
        ),
        I_RECONNECTED(
            R.string.chat_message_i_reconnected,
            "^Reconnection completed. (\\d+) reconnections left. Time remaining for reconnections (\\d+) min.(\\d+) sec.$"
        ),
        I_RECONNECTED_LAST(
            R.string.chat_message_i_reconnected_disallowed,
            "^Reconnection completed. Next reconnection disallowed. Reason: (.+)$"
        ),
        GREETINGS(
            R.string.chat_message_greetings,
            "^Hi ([^,]+), welcome to SyvaVex (\\w+)!$"
        ),
        RANDOM_DEALER(
            R.string.chat_message_random_dealer,
            "^Random selection of the dealer$"
        ),
        LADDER_GAME_STARTED(
            R.string.chat_message_ladder_game_started,
            "^Ladder game started$"
        ),
        LADDER_POSITION(
            R.string.chat_message_ladder_position,
            "^Your current Ladder ranking:(.+)$"
        ),
        LADDER_WINNER(
            R.string.chat_message_ladder_game_winner,
            "^(.+) won in ladder game$"
        ),
        OPPONENTS_USE_THE_SAME_COMPUTER(
            R.string.chat_message_opponents_use_the_same_computer,
            "^Opponents use the same computer. Game changed to non-rated.$"
        ),
        SCORE(
                R.string.chat_message_score,
                "^Score:\\s*(\\d+)\\s*-\\s*(\\d+)\\s*$"
        )
    ;
        private val stringId: Int
        /**
         * Compiled once per entry in init; nullable in type only.
         */
        private val regex: Pattern?

        private fun getString(): String {
            return BaseApplication.getInstance().getString(stringId)
        }

        init {
            this.stringId = stringId
            this.regex = Pattern.compile(rxStr)
        }

        fun matches(text: String): Boolean {
            return regex!!.matcher(text).matches()
        }

        /**
         * Must only be called after matches returned true, so that find succeeds and the groups
         * exist. Example: "Reconnection completed. 2 reconnections left. Time remaining for
         * reconnections 4 min.30 sec." fills the I_RECONNECTED string with "2", "4" and "30".
         */
        fun localize(text: String): String {
            val matcher = regex!!.matcher(text)
            matcher.find()

            when (this) {
                GREETINGS -> return java.lang.String.format(
                    getString(),
                    matcher.group(1),
                    BaseApplication.getInstance().getString(R.string.app_name)
                )

                I_RECONNECTED -> return java.lang.String.format(
                    getString(), matcher.group(1),
                    matcher.group(2), matcher.group(3)
                )

                I_RECONNECTED_LAST, LADDER_POSITION, LADDER_WINNER -> return java.lang.String.format(
                    getString(),
                    matcher.group(1)
                )

                SCORE -> return java.lang.String.format(
                    getString(),
                    matcher.group(1),
                    matcher.group(2)
                )

                else -> return getString()
            }
        }
    }

    /**
     * Fired by joinPlayer when the player with the user's own pid arrives.
     */
    interface OnCurrentPlayerChangeListener {
        fun onCurrentPlayerChange()
    }

    /**
     * Fired by updatePlayerStat after any player's statistics change.
     */
    interface OnCurrentPlayerStatChangeListener {
        fun onCurrentPlayerStatChange()
    }

    /**
     * Always receives a copy, or an empty list after clearing.
     */
    interface OnInvitationsListChangeListener {
        fun onInvitationsListChanged(newList: List<BaseTable?>?)
    }

    /**
     * Fired by goFingerPlayer after a player's country fields are set.
     */
    interface CountryListener {
        fun countryChange()
    }

    /**
     * Fired by gotLagMode after a player's lag value is stored.
     */
    interface LagListener {
        fun lagChange()
    }

    /**
     * Presence codes read by gotAliveMode; an unlisted byte gives null and the event is dropped.
     */
    private enum class AliveMode(var value: Byte) {
        NORMAL(1),
        SLEEP(2),
        WAKEUP(3),
        BOT(4);

        companion object {
            fun fromByte(b: Byte): AliveMode? {
                for (i in entries.indices) {
                    if (entries[i].value == b) {
                        return entries[i]
                    }
                }
                return null
            }
        }
    }

    /**
     * Numeric command codes for gotCommand. Codes with no entry make fromValue return null, and
     * the command is logged as unknown. AVATAR is recognised but handled by the else branch as a
     * no-op.
     */
    enum class GameCommand(val value: Int) {
        MUTE(0),  // <mute,%user>
        UNMUTE(1),  // <unmute,%user>
        IGNORE(2),  // <ignore,%user>
        UNIGNORE(3),  // <unignore,%user>
        HELP(4),  // help=<help,%user>
        POSTPONE(7),  // postpone=<postpone,%tid,%user>
        R_ENABLE(8),  // enable = reconnect =<enable,%tid,%user>
        R_STOP(9),  // stop=<stop,%tid,%user>
        R_WAIT(10),  // wait=<wait,%tid,%time,%user,when,end>
        // when = 0 if user in server on exit, 1 if user in tid on exit
        PM_REQ(11),  // PUSHMOVE
        PM_WAIT(12),  // %pid = <wait,%pid,_,%time,%color,%type,%tover,%cover>
        // %cover = 0 if it's not a pushmove game, 1 if it's a pushmove
        // game
        PM_URGE(13),  // urge=<urge,%tid,_,0x17> : hurry-up command to send
        // pushmove
        AVATAR(14),  // <avatar
        // pid,(0=32size/1=64size),size,tCount,flags> : info about
        // incoming bytes of user avatar, flags: bit0=1 - incoming
        // data compressed
        COLORED(15),  // colored, <colored,pid>
        UNCOLORED(16),  // uncolored, <uncolored,pid>
        PM_INFO(17),  // client
        // =<pminfo,pid,(server>client)(%wait=0/1),(!=0=flip
        // color),%time,0xW0,0xS0
        ALERT(18),  // alert=<beep> or alert=<alert> or alert=<auis>
        RECONNECTION_TIME(21),  // time=<recontime,%time(0<N<65536<)>-- new
        // reconnection time in seconds
        PING_TIME(22),  // time=<pingtime,%time(0<N<65536<)>-- new ping
        // time in seconds
        START_BUTTON_VISIBLE(25);

        companion object {
            fun fromValue(value: Int): GameCommand? {
                for (i in entries.indices) {
                    if (entries[i].value == value) {
                        return entries[i]
                    }
                }
                return null
            }
        }
    }

    // Commands from string
    enum class GameStringCommand(val value: Int) {
        /**
         * OS strings are only logged by gotStringCommand.
         */
        OS(1),  // <os,os_string> : OS string
        SCORE(2);  // <score,score_string>

        companion object {
            fun fromValue(value: Int): GameStringCommand? {
                for (i in entries.indices) {
                    if (entries[i].value == value) {
                        return entries[i]
                    }
                }
                return null
            }
        }
    }

    /**
     * Codes from gotMoney; OK, or any unlisted code, reports only the new balance.
     */
    enum class MoneyMessageType(val value: Int) {
        WIN(6),
        START(9),
        ABORT(15),
        OK(0);

        companion object {
            fun fromValue(value: Int): MoneyMessageType? {
                for (i in entries.indices) {
                    if (entries[i].value == value) {
                        return entries[i]
                    }
                }
                return null
            }
        }
    }

    /**
     * Selects the subset returned by getPlayersList(filter).
     */
    enum class PlayerFilter {
        REAL_PLAYER
    }

    /**
     * Maps integer result codes to actions; fromValue returns null for any unlisted code.
     */
    enum class WinAction(val value: Int) {
        WIN(6),
        LOST(14),
        DRAW_OK(10),
        LEAVE(20);

        companion object {
            fun fromValue(value: Int): WinAction? {
                for (i in entries.indices) {
                    if (entries[i].value == value) {
                        return entries[i]
                    }
                }
                return null
            }
        }
    }

    /**
     * Maps integer reason codes; LEAVE shares the value 20 with WinAction.LEAVE, but the two enums
     * are looked up separately.
     */
    enum class WinReason(val value: Int) {
        CHECK_TIME(13),
        CHECK_TIME_DR(26),
        LEAVE(20),
        STALEMATE(4),
        RESIGN(1);

        companion object {
            fun fromValue(value: Int): WinReason? {
                for (i in entries.indices) {
                    if (entries[i].value == value) {
                        return entries[i]
                    }
                }
                return null
            }
        }
    }

    /**
     * The routing constants are negative so they stay apart from the non-negative table ids that
     * showMessage otherwise looks up.
     */
    companion object {
        /**
         * Message goes to the lobby chat only
         */
        private const val IN_ALL = -4

        /**
         * Message goes to both the lobby chat and the current table chat
         */
        private const val IN_BOTH = -3

        /**
         * Message goes to the current table chat only
         */
        private const val IN_TBL = -2

        /**
         * All three dialog listeners only close the dialog.
         */
        private val InsufficientTicketsOkListener = DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }

        private val InsufficientTicketsBuyListener = DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }

        private val NotMoneyBuyTicketsListener = DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
    }
}
