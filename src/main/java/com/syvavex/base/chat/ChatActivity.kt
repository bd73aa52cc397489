/*
 * Shows a chat screen with a sortable player list and a message list, both fed from a
 * ChatDataSource. That source is the client's data provider when the intent carries no table id,
 * otherwise the table found by that id. While the activity is resumed, a Runnable reposts itself
 * every second and rebuilds each adapter only when the source's version counter differs from the
 * one it last copied. Tapping a player row sets selectedPlayer, which sends later messages and
 * invites to that player; the null first row means everyone. Sending and inviting are throttled by
 * timestamps and counters kept in the companion object, so the limits are shared by every instance
 * of the activity.
 */
package com.syvavex.base.chat

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.syvavex.base.BaseActivity
import com.syvavex.base.BaseApplication
import com.syvavex.base.Messenger
import com.syvavex.base.R
import com.syvavex.base.SoundEngine
import com.syvavex.base.data.network.TCPClient
import com.syvavex.base.domain.helpers.SendMessageHelper
import com.syvavex.base.game.BuyTicketsBanner
import com.syvavex.base.misc.DataProvider
import com.syvavex.base.model.Avatar
import com.syvavex.base.model.BaseTable
import com.syvavex.base.model.ChatDataSource
import com.syvavex.base.model.ChatLineModel
import com.syvavex.base.model.InviteType
import com.syvavex.base.model.Player
import com.syvavex.base.utils.SortedTable

import java.util.regex.Pattern

/**
 * Chat player list and messaging activity.
 */
class ChatActivity : BaseActivity(), BaseTable.OnTableChangedListener
{
    // Assigned in setDataSource before any view is built; if it cannot be assigned, onCreate
    // finishes the activity before the layout is set.
    private lateinit var dataSource: ChatDataSource
    // Inflated in initControls and inserted as the first child of rootElement; its comparator,
    // when set, also orders the player adapter.
    lateinit var mainTable: SortedTable<Player>
    // Only assigned when client is non-null, and in that case setDataSource also fails, so a
    // running activity always has it.
    private lateinit var sendMessageHelper: SendMessageHelper

    // Holds a null entry first, which stands for "everyone", followed by the non-bot players.
    var adapter: ChatPlayerAdapter? = null
    var messageList: List<ChatLineModel>? = null
    var mAdapter: ChatMessageAdapter? = null
    var list: List<Player>? = null
    var rootElement: ViewGroup? = null
    // The row currently painted with SELECTED_COLOR; it is repainted with NORMAL_COLOR when
    // another row is tapped.
    private var selectedRow: View? = null
    private var selectedPlayer: Player? = null
    // Rate limiter for messages to everyone; its parameters are set again by
    // updatePressingTrackerRules before each check.
    private val tracker: PressingTracker = PressingTracker()
    // -1 means no table: the chat belongs to the client's data provider, and no table listener or
    // game-table sound state is used.
    private var tableId: Int = 0
    private var playersOnly: Boolean = false
    private var showInviteButton: Boolean = false
    // Captured once, when the activity object is constructed.
    private val client: TCPClient? = connectManager.tcpClient

    // Start at -1 so that the first run of r rebuilds both lists unless the source also reports
    // -1.
    var playersVersion = -1
    var messageVersion = -1

    val handler: Handler = Handler()
    // Polls dataSource once per second; onResume starts the loop by calling run directly, and
    // onPause stops it with removeCallbacks.
    val r: Runnable = object : Runnable
    {
        override fun run()
        {
            // Example: a source with three players, one of them a bot, leaves the adapter with the
            // null row plus two players, three rows in all.
            if (playersVersion != dataSource.playersListVersion) {
                adapter?.clear()
                // The null item is the "send to everyone" row; itemListener turns a tap on it into
                // a null selectedPlayer.
                adapter?.add(null)
                for (player in dataSource.playersList) {
                    if (!player.isBotPlayer) {
                        adapter?.add(player)
                    }
                }
                playersVersion = dataSource.playersListVersion
                if (mainTable.comparator != null) {
                    adapter?.sort(mainTable.comparator)
                }
            }

            // Messages are copied in source order, with no sorting or filtering.
            if (messageVersion != dataSource.messagesListVersion) {
                mAdapter?.clear()
                for (model in dataSource.messages)
                    mAdapter?.add(model)
                messageVersion = dataSource.messagesListVersion
            }

            // Reschedules itself, so the loop keeps running until handler.removeCallbacks(r) is
            // called in onPause.
            handler.postDelayed(this, DateUtils.SECOND_IN_MILLIS)
        }
    }

    /**
     * Initialize activity, find all views, set adapters.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The helper is set up first, so it exists before any view can trigger sending.
        setSendMessageHelper()
        if (!setDataSource()) {
            finish()
            return
        }
        // A missing extra or a missing intent both read as false.
        playersOnly = intent?.getBooleanExtra(INTENT_EXTRA_PLAYERS_ONLY, false) ?: false
        showInviteButton = intent?.getBooleanExtra(INTENT_EXTRA_ALLOW_INVITES_BUTTON, false) ?: false

        setContentView(R.layout.chat_layout)

        initControls()
        Avatar.initAvatars(this)

        setOnClickListener()

        val titleView = findViewById<TextView>(R.id.titleView)
        titleView?.text = dataSource.chatTitle
        // Players-only mode hides the delimiter and the message area, then raises the table weight
        // from 50 (set in initControls) to 100 so the table fills the row.
        if (playersOnly) {
            val delim = findViewById<View>(R.id.delimeter)
            delim.visibility = View.GONE
            val messagesListRelative = findViewById<RelativeLayout>(R.id.messagesListContainer)
            messagesListRelative.visibility = View.GONE

            val layoutParams = mainTable.layoutParams as LinearLayout.LayoutParams
            layoutParams.weight = 100f
            mainTable.requestLayout()
        }
    }

    private fun setSendMessageHelper() {
        if (client != null)
            sendMessageHelper = SendMessageHelper.getInstance(connectManager.tcpClient!!)
    }

    private fun setOnClickListener()
    {
        // Tapping a chat line that contains an invitation accepts it. Example: "Please join table
        // <12>" gives infoId 11; if acceptInvite returns true, the chat closes. Any exception,
        // such as a row that is not a ChatLineRow or a number too large for parseInt, is
        // swallowed, and the tap does nothing.
        val messageListView = findViewById<ListView>(R.id.messageListView)
        if (messageListView != null) {
            messageListView.onItemClickListener =
                AdapterView.OnItemClickListener { _, view, _, _ ->
                    try {
                        val line = (view as ChatLineRow).chatLine.text

                        val m = Pattern.compile("Please join table <(\\d+)>").matcher(line)
                        if (m.find()) {
                            val table = m.group(1)
                            val infoId = Integer.parseInt(table) - 1
                            val tcpClient = connectManager.tcpClient
                            if (tcpClient != null) {
                                val dp = tcpClient.dataProvider
                                if (dp != null)
                                    if (dp.acceptInvite(this@ChatActivity, infoId, false))
                                        finish()
                            }
                        }
                    } catch (ignored: Exception) {
                    }

                }
        }

        // With no selection, or with the everyone row selected, the invite goes to all players;
        // otherwise it goes to the selected player's pid.
        val inviteButton = findViewById<Button>(R.id.inviteButton)
        if (inviteButton != null) {
            inviteButton.setOnClickListener(object : View.OnClickListener
            {
                override fun onClick(view: View)
                {
                    if (selectedPlayer == null) {
                        invite(true, 0)
                    }
                    else {
                        invite(false, selectedPlayer?.pid ?: 0)
                    }
                }

            })
        }
    }

    // Returns false when the client, its data provider or the requested table is missing; onCreate
    // then finishes the activity.
    private fun setDataSource(): Boolean
    {
        tableId = intent?.getIntExtra(INTENT_EXTRA_TABLE_ID, -1) ?: -1
        if (tableId == -1) {
            // With no table id, the provider itself must implement ChatDataSource, or the method
            // returns false.
            dataSource = client?.dataProvider as? ChatDataSource ?: return false
        }
        else {
            var table: BaseTable? = null
            if (client != null) {
                val dataProvider = client.dataProvider
                if (dataProvider != null) {
                    table = dataProvider.getTable(tableId)
                }
            }
            if (table == null)
                return false
            dataSource = table as ChatDataSource
        }
        return true
    }

    // r.run() refreshes both lists at once and restarts the one-second loop; the listener is only
    // added for a table chat because only then is dataSource a BaseTable.
    override fun onResume()
    {
        super.onResume()
        r.run()
        if (tableId != -1) {
            (dataSource as BaseTable).addOnTableChangedListener(this)
        }
        refreshInviteButtonVisibility()
        val messageListView = findViewById<ListView>(R.id.messageListView)
        if (messageListView != null) {
            // Posted so the jump to the last message runs after the current pass of the main
            // thread, once the list has the refreshed items.
            messageListView.post {
                val messageListView = findViewById<ListView>(R.id.messageListView)
                messageListView?.setSelection(mAdapter?.count ?: -1)
            }
        }

        if (tableId != -1) SoundEngine.getInstance().setGameTableVisible(true)
    }

    // Undoes each step of onResume: stops polling, removes the table listener and clears the
    // game-table visibility flag.
    override fun onPause()
    {
        super.onPause()
        handler.removeCallbacks(r)
        if (tableId != -1) {
            (dataSource as BaseTable).removeOnTableChangedListener(this)
        }
        if (tableId != -1) SoundEngine.getInstance().setGameTableVisible(false)
    }

    // The invite button is visible only when the intent allows it, the player has a table of their
    // own, and that table is not all playing.
    private fun refreshInviteButtonVisibility() {
        if (!showInviteButton) {
            findViewById<Button>(R.id.inviteButton)?.visibility = View.GONE
            return
        }

        val table: BaseTable? = connectManager.tcpClient?.dataProvider?.myTable

        if (table == null) {
            findViewById<Button>(R.id.inviteButton)?.visibility = View.GONE
            return
        }

        findViewById<Button>(R.id.inviteButton)?.setVisibility(if (table.isAllPlaying) View.GONE else View.VISIBLE)
    }

    /**
     * Sends a table invitation, allowing no more than three invites in a row until five seconds have passed.
     */
    private fun invite(allPlayers: Boolean, playerId: Int) {
        // Example of the throttle: inviteLastUse is stored in fractional seconds, such as 100.2,
        // while the current time is compared in whole seconds. A call when the whole seconds read
        // 100 gives -0.2 and is ignored. At 101 it gives 0.8 and proceeds. At 106 it gives 5.8,
        // above 5, so the counter resets. Counts 0, 1 and 2 pass, so the fourth invite within a
        // window is refused.
        val NON_VIP_INV_LIMIT = 3
        val FREQ_INV = 0.5f
        val INV_DELAY = 5.0f
        // no more than one invite in 0.5 seconds
        if (System.currentTimeMillis() / 1000 - inviteLastUse > FREQ_INV) {
            // reset the invite counter once the last invite is older than INV_DELAY seconds
            if (System.currentTimeMillis() / 1000 - inviteLastUse > INV_DELAY)
                inviteUseCount = 0

            if (inviteUseCount++ < NON_VIP_INV_LIMIT) {
                inviteLastUse = System.currentTimeMillis() / 1000.toDouble()
                if (allPlayers) {
                    sendMessageHelper.sendInvite(-2, tableId, InviteType.ALL)
                }
                else {
                    sendMessageHelper.sendInvite(playerId, tableId, InviteType.IND)
                }
                val tcpClient = connectManager.tcpClient
                if (tcpClient != null) {
                    val dataProvider = tcpClient.dataProvider
                    if (dataProvider != null) {
                        // Echoes a confirmation line into this table's chat, so the sender sees
                        // that the invitation went out.
                        dataProvider.showMessage("> " + BaseApplication.getInstance().getString(R.string.TABLE_INVITATION_SENT), tableId, 0)
                    }
                }
                // In players-only mode the message list is hidden, so a toast confirms the
                // invitation instead.
                if (playersOnly) {
                    Toast.makeText(this, R.string.TABLE_INVITATION_SENT, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun initControls()
    {
        // These lists back the two ArrayAdapters below, which add and clear items in them.
        list = ArrayList()
        messageList = ArrayList()

        findViewById<Button>(R.id.addSmileyButton)?.text = "\u263A"

        rootElement = findViewById<ViewGroup>(R.id.rootElement)
        // Width 0 with weight 50 lets the table share the horizontal LinearLayout with the message
        // container.
        mainTable = LayoutInflater.from(this).inflate(R.layout.sorted_table_layout, rootElement, false) as SortedTable<Player>

        val mainTableParams = mainTable.layoutParams as LinearLayout.LayoutParams
        mainTableParams.weight = 50f
        mainTableParams.width = 0
        mainTable.layoutParams = mainTableParams
        mainTable.isFocusableInTouchMode = true
        mainTable.listView.itemsCanFocus = true

        adapter = ChatPlayerAdapter(this, list!!)
        mAdapter = ChatMessageAdapter(this, messageList!!)

        rootElement?.addView(mainTable, 0)

        mainTable.setAdapter(adapter)

        // The header is passed to the table for sorting and is also added as its first child view.
        val header = LayoutInflater.from(this).inflate(R.layout.chat_players_table_header, null) as PlayerTableHeader
        mainTable.setHeader(header)
        mainTable.addView(header, 0)
        mainTable.listView.onItemClickListener = itemListener

        // Normal transcript mode scrolls to new messages only when the list is already showing its
        // bottom.
        findViewById<ListView>(R.id.messageListView)?.transcriptMode = ListView.TRANSCRIPT_MODE_NORMAL
        findViewById<ListView>(R.id.messageListView)?.isStackFromBottom = false
        findViewById<ListView>(R.id.messageListView)?.adapter = mAdapter
    }

    // Repaints the old row, highlights the tapped one and relabels both buttons with the target's
    // name or "everyone". Inviting is disabled when the tapped row is the current player, compared
    // by identity. notifyDataSetChanged lets getView reapply colours and the more-info icon.
    private val itemListener = AdapterView.OnItemClickListener { _, view, _, _ ->
        if (selectedRow != null)
            selectedRow?.setBackgroundColor(NORMAL_COLOR)

        selectedRow = view
        selectedPlayer = (view as PlayerTableRow).item
        selectedRow?.setBackgroundColor(SELECTED_COLOR)

        if (selectedPlayer != null) {
            val button = findViewById<Button>(R.id.sendMessageButton)
            button?.text = "${resources.getString(R.string.send)} ${selectedPlayer?.name}"

            val inviteButton = findViewById<Button>(R.id.inviteButton)
            inviteButton?.text = "${resources.getString(R.string.MB_INVITE)} ${selectedPlayer?.name}"

            findViewById<Button>(R.id.inviteButton)?.setEnabled(
                selectedPlayer !== (connectManager.tcpClient?.dataProvider?.currentPlayer))
        } else {
            val button = findViewById<Button>(R.id.sendMessageButton)
            button?.text = "${resources.getString(R.string.send)} ${resources.getString(R.string.char_everyone)}"

            val inviteButton = findViewById<Button>(R.id.inviteButton)
            inviteButton?.text = "${resources.getString(R.string.MB_INVITE)} ${resources.getString(R.string.char_everyone)}"
        }
        adapter?.notifyDataSetChanged()
    }

    /**
     * Adjusts the limits for messages to everyone according to the current player.
     */
    private fun updatePressingTrackerRules()
    {
        // A non-money player gets (2, 50000L). An admin, TD or tester then gets (2, 10000L,
        // false), and that later call wins when both apply. A money player who is none of these
        // leaves the tracker as it was.
        val client = connectManager.tcpClient
        if (client != null) {
            val provider = client.dataProvider
            if (provider != null) {
                val player = provider.currentPlayer
                if (player != null) {
                    if(!player.isMoneyPlayer) {
                        tracker.setParams(2, 50000L)
                    }
                    if (player.isAdmin || player.isTD || player.isTester) {
                        tracker.setParams(2, 10000L, false)
                    }
                }
            }
        }
    }

    /**
     * Sends selected message to selected or general chat.
     */
    fun sendMessage(v: View) {
        // Uses the same throttle as invite. A tournament in the provider makes the sender vip,
        // which skips the three-message count but not the half-second check.
        val NON_VIP_MSG_LIMIT = 3
        // no more than one message in 0.5 seconds
        val FREQ_MSG = 0.5f
        val MSG_DELAY = 5.0f

        val provider: DataProvider? = connectManager.tcpClient?.dataProvider
        val vip = provider?.tournament != null // in a tournament the message counter is not limited

        if (System.currentTimeMillis() / 1000 - sendMessageLastUse > FREQ_MSG) {
            // reset the message counter once the last message is older than MSG_DELAY seconds
            if (System.currentTimeMillis() / 1000 - sendMessageLastUse > MSG_DELAY)
                sendMessageUseCount = 0

            if (vip || sendMessageUseCount++ < NON_VIP_MSG_LIMIT) {
                sendMessageLastUse = System.currentTimeMillis() / 1000.toDouble()

                val targetTableId = dataSource.chatTableId

                // The timestamp and the counter are already updated here, so pressing send with an
                // empty field still uses up one of the three sends.
                if (findViewById<EditText>(R.id.messageText)?.text?.length == 0) {
                    return
                }

                var text = findViewById<EditText>(R.id.messageText)?.text.toString()

                findViewById<EditText>(R.id.messageText)?.setText("")

                // Turns each displayed smiley into its coded form before the text is cut or sent.
                for (s in Smiley.values()) {
                    text = text.replace(s.displayedString, s.codedString, false)
                }

                // Example: a 1200-character text is cut to its first 1000 characters.
                if (text.length > MAX_CHAT_STR_LEN) {
                    text = text.substring(0, MAX_CHAT_STR_LEN)
                }
                // A lone "/" is not a command and is sent as ordinary text; the three listed
                // commands are dropped without sending anything.
                if (text.startsWith("/") && text.length > 1) {
                    if (text == "/err" || text == "/ver" || text == "/dbg") return
                    sendMessageHelper.sendMessage(targetTableId, text, DataProvider.MessageType.COMMAND.value)
                }
                else {
                    // A message to the current player's own row is dropped without any notice.
                    if (selectedPlayer != null) {
                        if (selectedPlayer !== connectManager.tcpClient?.dataProvider?.currentPlayer) {
                            if (possibleTo(selectedPlayer?.pid ?: 0))
                                sendMessageHelper.sendMessage(targetTableId, text, selectedPlayer?.pid ?: 0)
                            else {
                                // a direct message to this player is not allowed, notify the sender
                                var msgBuilder = Messenger.MessageBuilder()
                                msgBuilder.setTitle(getString(R.string.MB_WARNING))
                                msgBuilder.setMessage(getString(R.string.VARI_FOR_VIP_ONLY))
                                msgBuilder.addOption(getString(R.string.ok), null)
                                Messenger.getInstance().postMessage(msgBuilder.create())
                            }
                        }
                    }
                    else {
                        // A negative chatTableId marks the general chat, where messages to
                        // everyone pass through the tracker; in a table chat they go out as TABLE
                        // messages with no tracker check.
                        if(dataSource.chatTableId < 0) {
                            updatePressingTrackerRules()
                            if (vip || tracker.pressedOk()) {
                                sendMessageHelper.sendMessage(targetTableId, text, DataProvider.MessageType.ALL.value)
                            }
                            else {
                                val dataProvider = connectManager.tcpClient?.dataProvider
                                val player = dataProvider?.currentPlayer
                                // A money player who hits the tracker limit sees a warning dialog;
                                // any other player is shown the ticket banner.
                                if(player?.isMoneyPlayer == true) {
                                    val builder = Messenger.MessageBuilder()
                                    builder.setTitle(getString(R.string.MB_WARNING))
                                    builder.setMessage(getString(if(player.isMoneyPlayer) R.string.VARI_TO_ALL_FREQUENT
                                                                 else                     R.string.VARI_NOT_VIP) +
                                                       getString(R.string.VARI_SEND_DIRECT))
                                    Messenger.getInstance().postMessage(builder.create())
                                }
                                else BuyTicketsBanner.show(this)
                            }
                        }
                        else
                            sendMessageHelper.sendMessage(targetTableId, text, DataProvider.MessageType.TABLE.value)
                    }
                }
            }
        }
    }

    // Blocks a direct message only when the sender is a known non-money player and the target is a
    // money player who is neither playing at the sender's table nor idle. Example: a non-money
    // sender messaging an idle money player is allowed.
    private fun possibleTo(pid: Int): Boolean {
        val provider = connectManager.tcpClient?.dataProvider
        return (provider == null ||
                    (provider.currentPlayer?.isMoneyPlayer ?: true)
                    || !(provider.getPlayer(pid)?.isMoneyPlayer ?: false)
                    || (provider.getPlayer(pid)?.isPlaying(provider.currentPlayer?.table) ?: false)
                    || (provider.getPlayer(pid)?.isIdle ?: false))
    }

    // Only called for a table chat, because the listener is only registered when tableId is not
    // -1; a players-only screen closes on any change to the players.
    override fun onPlayersChanged()
    {
        refreshInviteButtonVisibility()

        if (playersOnly) {
            finish()
        }
    }

    // The chosen smiley replaces the selected text, or is inserted at the cursor when the
    // selection is empty. Negative positions are clamped to 0, and min/max allow a selection made
    // backwards.
    fun addSmiley(v: View)
    {
        Messenger.getInstance().postMessage(
            Messenger.ChatObjectSelectionMessage(object : Messenger.OnChatObjectSelectedListener {
                override fun onChatObjectSelected(smiley: ChatObject)
                {
                    val selectionStart = Math.max(findViewById<EditText>(R.id.messageText)?.selectionStart ?: 0, 0)
                    val selectionEnd = Math.max(findViewById<EditText>(R.id.messageText)?.selectionEnd ?: 0, 0)

                    findViewById<EditText>(R.id.messageText)?.text
                        ?.replace(
                            Math.min(selectionStart, selectionEnd),
                            Math.max(selectionStart, selectionEnd),
                            smiley.displayedString, 0, smiley.displayedString.length
                        )
                }
            })
        )
    }

    override fun onOptionsChanged()
    {
    }

    // Returns true: this screen requires authorization.
    override fun isAuthorizationRequires(): Boolean
    {
        return true
    }

    /**
     * Array adapter extension for player list in chat activity.
     */
    inner class ChatPlayerAdapter(context: Context, objects: List<Player>) : ArrayAdapter<Player>(context, R.layout.chat_players_table_row, objects)
    {
        /**
         * Rows are reused when possible. The row whose player is selectedPlayer, matched by
         * identity, is highlighted and stored in selectedRow, so a later tap can repaint it. Only
         * a selected, non-null player shows the more-info icon.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View
        {
            val row = convertView as PlayerTableRow?
                ?: LayoutInflater.from(context).inflate(R.layout.chat_players_table_row, parent, false) as PlayerTableRow

            val player = getItem(position)
            row.item = player

            if (player === selectedPlayer) {
                selectedRow = row
                row.setBackgroundColor(SELECTED_COLOR)

                if (player != null) {
                    row.moreInfoIcon!!.visibility = View.VISIBLE
                    row.moreInfoIcon!!.setOnClickListener {
                        startChatPlayerInfoActivity(player)
                    }
                }
            }
            else {
                row.setBackgroundColor(NORMAL_COLOR)
            }

            return row
        }

        /**
         * Passes the player's pid, and asks for an invite button only when this chat runs in
         * players-only mode.
         */
        private fun startChatPlayerInfoActivity(player: Player)
        {
            // Start chat player info activity
            val i = Intent(this@ChatActivity, ChatPlayerInfoActivity::class.java)
            i.putExtra("PLAYER_EXTRA", player.pid)
            if (playersOnly) {
                i.putExtra("show_invite_button", true)
            }
            startActivity(i)
        }
    }

    /**
     * Array adapter extension for message list in chat activity.
     */
    class ChatMessageAdapter(context: Context, objects: List<ChatLineModel>) : ArrayAdapter<ChatLineModel>(context, R.layout.chat_line_layout, objects)
    {
        /**
         * Reuses convertView when one is supplied; otherwise it inflates a new ChatLineRow and
         * binds the line at this position.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View
        {
            val p =
                convertView as ChatLineRow? ?: LayoutInflater.from(context).inflate(R.layout.chat_line_layout, null) as ChatLineRow

            p.setChatLine(getItem(position))
            return p
        }
    }

    override fun onPlayersSwap()
    {
    }

    // Timestamps and counters live here, so the throttles hold across every ChatActivity instance
    // in the process and survive the screen being recreated.
    companion object
    {
        private const val NON_VIP_MULTIPLIER = 5
        private var inviteLastUse: Double = 0.0
        private var inviteUseCount = 0
        private var sendMessageLastUse: Double = 0.0
        private var sendMessageUseCount = 0

        /**
         * Maximum number of chars allowed to send
         */
        const val MAX_CHAT_STR_LEN = 1000
        const val NORMAL_COLOR = 16777215
        const val SELECTED_COLOR = -266815778

        private const val DEFAULT_DELAY = 10

        // Intent extra keys read in onCreate and setDataSource; all are optional and default to -1
        // or false.
        const val INTENT_EXTRA_TABLE_ID = "intent_extra_table_id"
        const val INTENT_EXTRA_PLAYERS_ONLY = "intent_extra_players_only"
        const val INTENT_EXTRA_ALLOW_INVITES_BUTTON = "intent_extra_allow_invites_button"
    }

}
