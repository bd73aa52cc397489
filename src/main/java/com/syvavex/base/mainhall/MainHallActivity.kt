/*
 * Runs the main lobby screen. It shows a list of tables and real players fed from the TCP client's
 * data provider, a strip with the current player's details, a mini chat, an invitations badge and
 * two banners: one for an upcoming tournament and one for buying tickets. onCreate builds the
 * views and listeners. showTables, reached from onResume or onAfterConnect, then registers
 * data-provider listeners and starts Handler runnables that poll the provider about once a second;
 * removeCallback undoes this in onPause and clears isAlreadyShowingTables so the next resume
 * starts it again. A coroutine refreshes the tournament banner every three minutes, and that
 * banner takes priority over the buy-tickets banner, which may stay visible for at most 20 seconds
 * in total per activity instance.
 */
package com.syvavex.base.mainhall

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Handler
import android.text.TextPaint
import android.util.Log
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.syvavex.base.BaseApplication
import com.syvavex.base.Game
import com.syvavex.base.Mode
import com.syvavex.base.R
import com.syvavex.base.authorization.RefreshUserDataTask
import com.syvavex.base.authorization.activities.ChangeLoginActivity
import com.syvavex.base.chat.MiniChatView
import com.syvavex.base.chat.PlayerTableHeader
import com.syvavex.base.data.network.TCPClient
import com.syvavex.base.domain.helpers.SendMessageHelper
import com.syvavex.base.domain.managers.GuestPlayerManager
import com.syvavex.base.domain.managers.RateManager
import com.syvavex.base.httpserver.HTTPClient
import com.syvavex.base.menu.BaseMenuActivity
import com.syvavex.base.menu.MenuView
import com.syvavex.base.menu.OnMenuItemClickListener
import com.syvavex.base.misc.DataProvider
import com.syvavex.base.model.Avatar
import com.syvavex.base.model.BaseTable
import com.syvavex.base.model.Player
import com.syvavex.base.model.TableOptions
import com.syvavex.base.model.Tournament
import com.syvavex.base.model.TournamentType
import com.syvavex.base.purchaseTickets.TicketPurchase
import com.syvavex.base.tournament.TournamentCell
import com.syvavex.base.ui.dialogs.DialogHelper
import com.syvavex.base.ui.dialogs.TableJoinDialogHelper
import com.syvavex.base.utils.OnComparatorChangedListener
import com.syvavex.base.utils.Sharing
import com.ijsbrandslob.appirater.Appirater
import com.zenberel.utils.AutoResizeTextView
import com.zenberel.utils.ButtonPlus
import com.zenberel.utils.DIPConvertor

import java.lang.reflect.InvocationTargetException
import java.util.Collections
import java.util.Comparator

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray

class MainHallActivity : BaseMenuActivity(), DataProvider.OnInvitationsListChangeListener, OnMenuItemClickListener {
    /**
     * Created by reflection in setAdapterListView; stays null if that fails, and every use below
     * is null-safe for that reason.
     */
    private var adapter: MainHallAdapter? = null

    /**
     * Invitation count seen on the previous onInvitationsListChanged call, used to blink the badge
     * only when the count grows.
     */
    private var activeInvites: Int = 0
    /**
     * Read once when the activity object is created, so every method here works with that same
     * client reference.
     */
    val client: TCPClient? = connectManager.tcpClient
    private val rateManager: RateManager = RateManager.getInstance()
    var accTournament: Boolean = false
    private var tableJoinDialogHelper: TableJoinDialogHelper? = null
    private var rootElement: ViewGroup? = null
    /**
     * Tournament rules that createTable passes to the create-table screen, but only while the
     * player is in a tournament.
     */
    internal var ruleGameType: String? = null
    internal var rulePoints: String? = null
    internal var ruleTime: String? = null
    /**
     * When false, showTables shows the email-not-confirmed dialog once and then sets this back to
     * true.
     */
    private var isEmailConfirmed = true

    /**
     * Guards showTables against running twice, since both onResume and onAfterConnect can call it.
     * removeCallback sets it back to false.
     */
    private var isAlreadyShowingTables: Boolean = false
    /**
     * All polling runnables below are posted to this handler, so they run one after another on the
     * thread that created the activity.
     */
    private val handler: Handler = Handler()
    /**
     * Total milliseconds the buy-tickets banner has been visible. It is added up by
     * checkBuyTicketsBanner and never reset here, so the 20 s cap covers the whole life of this
     * activity instance.
     */
    private var buyTicketsBannerVisibleDuration: Long = 0
    /**
     * Timestamp of the previous checkBuyTicketsBanner tick; 0 means no visible stretch is being
     * timed yet.
     */
    private var lastBuyTicektsBannerCheck: Long = 0

    private var tournamentsItem: MenuView.MenuItem? = null
    private var accTournamentsItem: MenuView.MenuItem? = null
    private var buyTicketsItem: MenuView.MenuItem? = null
    private var tournamentBanner: TournamentCell? = null
    /**
     * Tournament shown on the banner: the earliest pending one that starts in under 15 minutes, or
     * null.
     */
    private var nextTournament: Tournament? = null
    private var tablesHeader: MainHallTableHeader? = null
    private var playersHeader:PlayerTableHeader?= null
    private var ticketPurchase: TicketPurchase? = null
    internal val guestPlayerManager = GuestPlayerManager(this)
    /**
     * Bound to the main dispatcher so coroutine bodies can touch views. It is cancelled in
     * onDestroy, which stops any tournament fetch still running.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    /**
     * The order matters: initControls must run before the two listener setters, because they
     * attach to the headers, the root element, the adapter and the tournament banner that
     * initControls creates. Without it, those null-safe calls would silently attach nothing.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this
        setContentView(R.layout.mainhall_layout)
        Avatar.initAvatars(this)
        initControls()
        setOnClickListener()
        setAnotherListener()
        crashlyticsSetup()
        ticketPurchase = TicketPurchase(this)
    }

    /**
     * A null player or a missing big avatar clears the image instead of leaving the previous
     * player's picture.
     */
    private fun setImageUserAvatar(currentPlayer: Player?) {
        val avatar = currentPlayer?.getAvatar(Player.AvatarSize.BIG)
        if (avatar == null) {
            val avatarView = findViewById<ImageView>(R.id.userAvatarView)
            avatarView?.setImageDrawable(null)
        } else {
            val drawable = BitmapDrawable(resources, avatar)
            val avatarView = findViewById<ImageView>(R.id.userAvatarView)
            avatarView?.setImageDrawable(drawable)
        }
    }

    override val menuColumnsCount: Int get() = 4

    /**
     * Null until initControls has found the root view.
     */
    override fun getLayoutRootElement(): View? {
        return rootElement
    }

    /**
     * The two debug-only items come first. Handles kept for the ticket and tournament items let
     * onUpdateMenu change their titles. The ACC tournament item exists only when gameId is 4, and
     * contact-us only when it is 9.
     */
    override fun onCreateMenu() {
        super.onCreateMenu()
        if (BaseApplication.instance.isDebugBuild) {
            menu.addButton(MENU_COUNT_GAME, R.string.menu_count_game, R.drawable.menu_manage_account)
            menu.addButton(MENU_INFORMATION, R.string.player_information, R.drawable.menu_manage_account)
        }
        menu.addButton(MENU_TABLE, R.string.menu_create_table, R.drawable.menu_create_table)
        menu.addButton(MENU_PREFERENCES, R.string.menu_preferences, R.drawable.ic_menu_preferences)
        buyTicketsItem = menu.addButton(MENU_TICKET, R.string.menu_buy_tickets, R.drawable.menu_buy_tickets)
        menu.addButton(MENU_ACCOUNT, R.string.menu_manage_account, R.drawable.menu_manage_account)
        tournamentsItem = menu.addButton(MENU_TOURNAMENT, R.string.tournaments, R.drawable.tournament_icon)
        if (Game.getInstance().gameId == 4) {
            accTournamentsItem = menu.addButton(MENU_TOURNAMENT_ACC, R.string.tournaments_acc, R.drawable.tournament_icon)
        }
        if (Game.getInstance().gameId == 9) {
            menu.addButton(MENU_CONTACT_US, R.string.menu_contact_us, R.drawable.combined_shape)
        }
        menu.addButton(MENU_REFERRAL, R.string.referral, ic_menu_share)
        menu.addButton(MENU_LADDER, R.string.MB_LADDER, R.drawable.ladder_icon)
        menu.addButton(MENU_FORUM, R.string.MB_FORUM, R.drawable.forum_icon)
        onUpdateMenu()
    }

    /**
     * In FULL mode the ticket and tournament entries are shown, the ACC list is hidden while the
     * player is already in a tournament, and the tournament title switches between the plural and
     * singular string once connected. Every other mode hides all four entries.
     */
    override fun onUpdateMenu() {
        super.onUpdateMenu()
        if (Mode.getCurrentMode() == Mode.FULL) {
            menu.setVisibility(MENU_TICKET, true)
            menu.setVisibility(MENU_TOURNAMENT, true)
            menu.setVisibility(MENU_TOURNAMENT_ACC, true)
            menu.setVisibility(MENU_MORE_GAMES, true)
            if (Game.getInstance().gameId == 9) {
                menu.setVisibility(MENU_CONTACT_US, true)
            }
            if (client?.dataProvider?.tournament != null) {
                menu.setVisibility(MENU_TOURNAMENT_ACC, false)
            }
            if (client != null && client.isConnected) {
                if (client.dataProvider?.tournament == null) {
                    tournamentsItem?.setTitleRes(R.string.tournaments)
                } else {
                    tournamentsItem?.setTitleRes(R.string.tournament)
                }
            }
        } else {
            menu.setVisibility(MENU_TICKET, false)
            menu.setVisibility(MENU_TOURNAMENT, false)
            menu.setVisibility(MENU_TOURNAMENT_ACC, false)
            menu.setVisibility(MENU_MORE_GAMES, false)
        }
    }

    private fun setAnotherListener() {

        // Both headers sit in the same container, and scrolling decides which one shows. While the
        // first visible row belongs to section 0, the tables header is shown and the players
        // header removed; otherwise the players header shows. Before the adapter exists the index
        // is null, which counts as the players section.
        val listView = findViewById<ListView>(R.id.listView)
        listView.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {

            }

            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                val mainHallSectionIndex = adapter?.getSectionIndex(firstVisibleItem)
                if (mainHallSectionIndex == null || mainHallSectionIndex != 0) {
                    tablesHeader?.visibility = View.INVISIBLE
                    playersHeader?.visibility = View.VISIBLE
                } else {
                    tablesHeader?.visibility = View.VISIBLE
                    playersHeader?.visibility = View.GONE
                }
            }
        })

        val lv = this.findViewById<ListView>(R.id.listView)
        // Tapping a table closes any open join dialog and opens a fresh one for that table;
        // tapping a player opens that player's info screen. Other rows, such as an added header
        // row, are ignored.
        lv.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                val item = findViewById<ListView>(R.id.listView).getItemAtPosition(position)
                if (item is BaseTable) {
                    tableJoinDialogHelper?.hideDialog()
                    tableJoinDialogHelper = TableJoinDialogHelper(this@MainHallActivity)
                    tableJoinDialogHelper?.showTableJoinDialog(item)
                } else if (item is Player) {
                    navigator.startChatPlayerInfoActivity(item)
                }
            }
        }

        // The tables are sorted in place in the adapter's list before the adapter receives the new
        // comparator, so the visible order changes as soon as notifyDataSetChanged runs.
        tablesHeader?.addOnComparatorChangedListener(object : OnComparatorChangedListener {
            override fun onComparatorChanged() {
                Collections.sort(adapter?.getTables(), tablesHeader?.comparator)
                adapter?.updateTableComparator(tablesHeader?.comparator)
                adapter?.notifyDataSetChanged()
            }
        })

        playersHeader?.addOnComparatorChangedListener(object : OnComparatorChangedListener {
            override fun onComparatorChanged() {
                Collections.sort(adapter?.getPlayers(), playersHeader?.header)
                adapter?.updatePlayerComparator(playersHeader?.header)
                adapter?.notifyDataSetChanged()
            }
        })

        // Runs once after the first layout pass, when the buttons have real widths to measure
        // against, and then removes itself so later layouts do not resize the text again.
        rootElement?.getViewTreeObserver()?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val menuButton = findViewById<ButtonPlus>(R.id.menuButton)
                adjustTextSize(menuButton)

                val helpButton = findViewById<ButtonPlus>(R.id.helpButton)
                adjustTextSize(helpButton)

                rootElement?.getViewTreeObserver()?.removeGlobalOnLayoutListener(this)
            }
        })

        val miniChatView = findViewById<MiniChatView>(R.id.miniChatView)
        // The listener returns false on every event, so the mini chat still gets all touches. It
        // only watches for a tap to run the guest check.
        miniChatView?.setOnTouchListener(object : View.OnTouchListener {
            private var startTime: Long = 0
            private var startX: Float = 0.toFloat()
            private var startY: Float = 0.toFloat()

            // A short tap without movement on the chat counts as an attempt to chat
            override fun onTouch(v: View, event: MotionEvent): Boolean {

                if (event.action == MotionEvent.ACTION_DOWN) {
                    startX = event.x
                    startY = event.y
                    startTime = System.currentTimeMillis()
                } else if (event.action == MotionEvent.ACTION_UP) {
                    // Example: a press at (100, 200) released at (106, 195) within 300 ms counts
                    // as a tap; moving 10 px on either axis, or holding for 500 ms or longer, does
                    // not.
                    if (Math.abs(event.x - startX) < 10 && Math.abs(event.y - startY) < 10) {
                        if (System.currentTimeMillis() - startTime < 500) {
                            // Uses a new GuestPlayerManager rather than the guestPlayerManager
                            // field; -1 and "CHAT" are passed as they stand.
                            GuestPlayerManager(this@MainHallActivity).launchCheckGuestAndBlockAction(-1, "CHAT")
                        }
                    }
                }
                return false
            }
        })
    }

    private fun setOnClickListener() {
        findViewById<ButtonPlus>(R.id.helpButton)?.setOnClickListener{
            navigator.startHelpActivity()
        }

        findViewById<LinearLayout>(R.id.invitationsBox)?.setOnClickListener {
            navigator.startInvitesActivity()
        }

        findViewById<AutoResizeTextView>(R.id.userNameLabel)?.setOnClickListener {
            openManagerAccount()
        }
        findViewById<ImageView>(R.id.userAvatarView)?.setOnClickListener {
            openManagerAccount()
        }

        // With ONLY_FREE mode, initControls and refresh make this box invisible, so it cannot be
        // tapped.
        findViewById<RelativeLayout>(R.id.ticketBox)?.setOnClickListener(TicketBoxClickListener(this))

        // Runs after initControls, so the banner already exists; at this point nextTournament is
        // still null and is only set later by the tournament task.
        tournamentBanner?.setOnClickListener {
            navigator.startTournamentDetailsActivity(nextTournament)
        }
        findViewById<ButtonPlus>(R.id.menuButton).setOnClickListener {
            showMenu()
        }
    }

    /**
     * VIP accounts go to account management and log an event; all others are sent to VIP signup.
     */
    private fun openManagerAccount() {
        if (HTTPClient.getInstance().isVIP) {
            logEvent("click_icon_manage_account")
            navigator.startManageAccountActivity()
        } else {
            navigator.startVipSignupActivity()
        }
    }

    /**
     * Only grows the text. The loop keeps raising a copy of the paint's size by 1 px while the
     * measured text, less 4 px, fits the width without padding and the size is under 16 dp. It
     * then applies the last size that passed. Example with 16 dp = 32 px: starting at 20 px, if
     * the text first overflows at 28 px, 27 px is applied; text that never overflows stops at 32
     * px; text that starts at 40 px stays at 40 px.
     */
    private fun adjustTextSize(textView: TextView) {
        val buttonText = textView.text.toString()
        val buttonPaint = TextPaint(textView.paint)
        val internalPadding = textView.paddingLeft + textView.paddingRight
        val buttonWidth = textView.width - internalPadding
        var loopTextSize = buttonPaint.textSize
        val normalTextSize = DIPConvertor.dptopx(16).toFloat()

        // Grow the text one pixel at a time until it fills the button or reaches 16dp
        do {
            loopTextSize = buttonPaint.textSize
            buttonPaint.textSize = loopTextSize + 1
        } while (buttonPaint.measureText(buttonText) - 4 < buttonWidth && loopTextSize < normalTextSize)

        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, loopTextSize)
    }

    /**
     * If the client is not connected, a reconnection starts and the rest is skipped; in that case
     * tables are shown later from onAfterConnect. Otherwise tables are shown once, then the rating
     * prompt and guest check run on every resume.
     */
    override fun onResume() {
        super.onResume()
        client?.let { if (!it.isSessionActive) switchToLogin() }
        client?.let { if (!it.isConnected) {
            launchReconnection()
            return
        } }
        if (!isAlreadyShowingTables) {
            showTables()
        }
        showRate()
        guestPlayerManager.checkGuestPlayer {
            switchToLogin()
        }
    }

    /**
     * The rating prompt appears only for a known player who is not seated at a table, and it is
     * switched off for that login once shown.
     */
    private fun showRate() {
        val player = client?.dataProvider?.currentPlayer
        val table = client?.dataProvider?.myTable
        if (player != null) {
            val login = player.name
            if (rateManager.isNeedShowRate(login) && table == null) {
                rateManager.showRate(this)
                rateManager.setIsNeedShowRate(false, login)
            }
        }
    }

    /**
     * Covers the case where onResume returned early to reconnect; the flag keeps a resume that
     * already showed tables from doing it again.
     */
    override fun onAfterConnect() {
        super.onAfterConnect()
        if (!isAlreadyShowingTables) {
            showTables()
        }
    }

    /**
     * Starts all lobby polling and listeners, unless the player is already seated at a table, in
     * which case the game screen opens and nothing here is registered or posted.
     */
    private fun showTables() {

        val user = client?.dataProvider?.currentPlayer
        com.zenberel.utils.Log.d("MainHallActivity.onResume. User = $user" + if (user != null) "; userTable=" + user.table else "; no user")
        if (user != null && user.table != null) {
            com.zenberel.utils.Log.d(javaClass.simpleName, "Launching game activity from MainHallActivity, onResume")
            navigator.startGameActivity()
            return
        }

        // Start time for checkPossibilityToStartGame's 15 s window.
        timeOfOpening = System.currentTimeMillis()
        handler.post(refreshTablesList)
        handler.post(refreshStatusLine)
        handler.post(checkTablesCount)
        handler.post(checkPossibilityToStartGame)

        val dataProvider = client?.dataProvider
        refresh()
        findViewById<MiniChatView>(R.id.miniChatView)?.setDataSource(dataProvider)
        client?.registerOnEventListener(eventListener)
        dataProvider?.addOnCurrentPlayerChangeListener(currentPlayerChangeListener)
        dataProvider?.addOnCurrentPlayerStatChangeListener(currentPlayerChangeStatListener)
        dataProvider?.addOnInvitationsListChangeListener(this)
        // Applies the current invitation list straight away, because the listener only reports
        // later changes.
        onInvitationsListChanged(dataProvider?.invitationsList)
        if (!isEmailConfirmed) {
            DialogHelper(this).showDialogEmailNotConfirmed()
            isEmailConfirmed = true
        }
        handler.post(refreshTournamentBanner)
        // The countdown starts one second late, after refreshTournamentBanner has had a chance to
        // fetch a tournament.
        handler.postDelayed(refreshTournamentTime, 1000)
        Appirater(this).appEnteredForeground(true)
        findViewById<SyvaVexBanner>(R.id.syvaVexBanner)?.startAnimating()

        showAppropriateBanner()
        if (client?.dataProvider?.tournament != null) {
            loadTournamentParameter()
        }
        isAlreadyShowingTables = true
    }

    override fun onPause() {
        super.onPause()
        removeCallback()
    }

    override fun isAuthorizationRequires(): Boolean {
        return true
    }

    /**
     * Undoes everything showTables set up, and also stops the buy-tickets timer that
     * showAppropriateBanner may have posted. Because the flag is cleared, the next onResume or
     * onAfterConnect starts everything again.
     */
    private fun removeCallback() {
        client?.unregisterOnEventListener(eventListener)
        handler.removeCallbacks(refreshTablesList)
        handler.removeCallbacks(refreshStatusLine)
        handler.removeCallbacks(checkPossibilityToStartGame)
        client?.dataProvider?.removeOnInvitationsListChangeListener(this)
        client?.dataProvider?.removeOnCurrentPlayerChangeListener(currentPlayerChangeListener)
        client?.dataProvider?.removeOnCurrentPlayerStatChangeListener(currentPlayerChangeStatListener)
        handler.removeCallbacks(refreshTournamentBanner)
        handler.removeCallbacks(refreshTournamentTime)
        handler.removeCallbacks(checkBuyTicketsBanner)
        handler.removeCallbacks(checkTablesCount)
        findViewById<SyvaVexBanner>(R.id.syvaVexBanner)?.stopAnimating()
        isAlreadyShowingTables = false
    }

    private val currentPlayerChangeStatListener: DataProvider.OnCurrentPlayerStatChangeListener = CurrentPlayerChangeStatListener(this)
    /**
     * A name starting with "*" sends the player to the change-login screen for a result instead of
     * filling in the header. Any other name updates the labels, avatar, banner and rating prompt.
     */
    private val currentPlayerChangeListener = object : DataProvider.OnCurrentPlayerChangeListener {
        override fun onCurrentPlayerChange() {
            val player = client?.dataProvider?.currentPlayer
            if (player?.name?.startsWith("*") == true) {
                val intent = Intent(this@MainHallActivity, ChangeLoginActivity::class.java)
                intent.putExtra("EXTRA_LOGIN", player.name)
                startActivityForResult(intent, RC_CHANGE_LOGIN)
            } else {
                findViewById<AutoResizeTextView>(R.id.userNameLabel)?.text = player?.name
                findViewById<TextView>(R.id.userRatingLabel)?.text = player?.rating.toString()
                setImageUserAvatar(player)
                showAppropriateBanner()
                showRate()
            }
        }
    }

    /**
     * RC_CHANGE_LOGIN (42) refreshes the user data after the login change. A successful
     * MAIN_HALL_INVOKED (1) result carries the TableOptions chosen on the create-table screen,
     * which are sent to the server with table id -1.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RC_CHANGE_LOGIN) {
            RefreshUserDataTask(this, UserDataRefreshedListener())
        } else if (requestCode == MAIN_HALL_INVOKED && resultCode == Activity.RESULT_OK) {
            val options = data?.getSerializableExtra(INTENT_EXTRA_TABLE_OPTIONS) as TableOptions
            client?.let { tcpClient ->
                options?.let {
                    val helper = SendMessageHelper.getInstance(tcpClient)
                    helper.sendTable(-1, it)
                }
            }
        }
    }

    /**
     * Headers are inflated without attaching them so the container does not own them yet. The
     * adapter is built next because its constructor takes their comparators, and only then are
     * both headers added to the container.
     */
    private fun initControls() {
        rootElement = findViewById<ViewGroup>(R.id.rootElement)
        tournamentBanner = findViewById<TournamentCell>(R.id.tournamentBanner)
        tablesHeader = layoutInflater.inflate(BaseApplication.instance.mainHallHeaderLayouyId, findViewById<RelativeLayout>(R.id.headerContainer), false) as MainHallTableHeader
        playersHeader = layoutInflater.inflate(R.layout.chat_players_table_header_2,findViewById<RelativeLayout>(R.id.headerContainer),false) as PlayerTableHeader
        val listView = findViewById<ListView>(R.id.listView)
        listView.itemsCanFocus = true
        setAdapterListView()
        addViewInHeaderContainer()
        findViewById<SyvaVexBanner>(R.id.syvaVexBanner)?.visibility = View.GONE
        if (Mode.getCurrentMode() == Mode.ONLY_FREE) {
            findViewById<RelativeLayout>(R.id.ticketBox).visibility = View.INVISIBLE
        }
        tournamentBanner?.visibility = View.GONE
        tournamentBanner?.setSingleLine(true)
    }

    private fun addViewInHeaderContainer(){
        tablesHeader?.visibility = View.VISIBLE
        playersHeader?.visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.headerContainer).addView(tablesHeader)
        findViewById<RelativeLayout>(R.id.headerContainer).addView(playersHeader)
    }

    /**
     * Any of the four reflection failures returns early: no adapter is set on the list and no
     * header row is added, and the rest of the activity runs with a null adapter.
     */
    private fun setAdapterListView(){
        try {
            // The adapter class is game specific and is created through its (List, List, Comparator, Comparator) constructor
            val constructor = BaseApplication.instance.mainHallAdapterClass.getConstructor(List::class.java, List::class.java, Comparator::class.java,Comparator::class.java)
            if (constructor != null) {
                adapter = constructor.newInstance(ArrayList<Any>(), ArrayList<Any>(), tablesHeader?.comparator,playersHeader?.header) as MainHallAdapter
            }
        } catch (e: NoSuchMethodException) {
            e.printStackTrace()
            return
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
            return
        } catch (e: InstantiationException) {
            e.printStackTrace()
            return
        } catch (e: InvocationTargetException) {
            e.printStackTrace()
            return
        }

        // For one specific application id only, a header row with a create-table button is added
        // above the list. It must be added before the adapter is assigned below.
        if (BaseApplication.instance.applicationId == "com.lirina.mahjong3d") {
            val view = layoutInflater.inflate(R.layout.main_hall_table_first_row, null, false)
            view.findViewById<Button>(R.id.createTable).setOnClickListener {
                createTable()
            }
            findViewById<ListView>(R.id.listView).addHeaderView(view)
        }

        val listView = findViewById<ListView>(R.id.listView)
        listView.adapter = adapter
    }

    /**
     * With no tournament the stored rules are cleared and no extras are sent. In a tournament the
     * current values are passed as extras, and they may be null. If there is no data provider,
     * neither branch runs.
     */
    private fun createTable() {
        val intent = Intent(this, BaseApplication.instance.createTableActivity)

        val dataProvider = client?.dataProvider
        if (dataProvider != null) {
            if (dataProvider.tournament == null) {
                ruleGameType = null
                rulePoints = null
                ruleTime = null
            } else if (dataProvider.tournament != null) {
                intent.putExtra("RULE_GAMETYPE", ruleGameType)
                intent.putExtra("RULE_POINTS", rulePoints)
                intent.putExtra("RULE_TIME", ruleTime)
            }
        }
        startActivityForResult(intent, MAIN_HALL_INVOKED)
    }

    /**
     * A null list counts as 0. The badge blinks only when the count rises, for example from 2 to
     * 3, and not when it falls from 3 to 2 or stays the same.
     */
    override fun onInvitationsListChanged(newList: List<BaseTable?>?) {
        val invitationsCount = newList?.size ?: 0
        val textView = findViewById<TextView>(R.id.invitationsCountBadge)
        textView?.text = invitationsCount.toString()
        if (invitationsCount > activeInvites) {
            blinkCount = 0
            handler.post(invitesBlink)
        }
        activeInvites = invitationsCount
    }

    /**
     * Inside a tournament, back offers to return to it or leave; otherwise it offers to log out.
     * MENU_EXIT also uses this method.
     */
    override fun onBackPressed() {
        val tournament = client?.dataProvider?.tournament
        if (tournament != null) {
            showLeaveRoomDialog(client)
        } else {
            showLogOutDialog()
        }
    }

    /**
     * Logging out disconnects the TCP client and clears the HTTP session and user before opening
     * the login screen. The clear-session broadcast is sent only to receivers that hold the given
     * permission, and failure to send it is logged instead of stopping the logout.
     */
    private fun showLogOutDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(R.string.logout_message)
        builder.setPositiveButton(R.string.logout) { _, _ ->
            val player = client?.dataProvider?.currentPlayer
            if (player != null && player.isMoneyPlayer) {
            }
            client?.disconnect()
            HTTPClient.getInstance().session = null
            HTTPClient.getInstance().user = null
            navigator.startLoginActivity()
            try {
                val intent = Intent(ACTION_CLEAR_SESSION)
                BaseApplication.instance.sendBroadcast(intent, "com.lirina.gamesuite.SINGLE_SIGN_ON")
            } catch (e: Exception) {
                com.zenberel.utils.Log.w("Cannot clear single sign-on notification", e)
            }
            finish()
        }
        builder.setNegativeButton(R.string.cancel, null)
        builder.create().show()
    }

    /**
     * Return hands the client to LeaveRoomReturnListener; exit logs the client out and goes to the
     * login screen.
     */
    private fun showLeaveRoomDialog(client: TCPClient?) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(R.string.tournament_exit_promt)
        builder.setPositiveButton(R.string.tournament_return, LeaveRoomReturnListener(client))
        builder.setNeutralButton(R.string.tournament_exit) { _, _ ->
            client?.logout()
            switchToLoginScreen()
        }
        builder.setNegativeButton(R.string.cancel, null)
        builder.create().show()
    }

    /**
     * Non-VIP accounts go to VIP signup. VIP accounts with neither email nor phone confirmed go to
     * the confirmation screen. In every other case OK only closes the dialog.
     */
    fun showFullRegistrationRequaredDialog(context: Context) {
        val builder = AlertDialog.Builder(context)
        builder.setMessage(R.string.main_menu_full_registration_requared)
        builder.setPositiveButton(R.string.ok) { dialogInterface, _ ->
            when {
                !HTTPClient.getInstance().isVIP -> navigator.startVipSignupActivity(context)
                !HTTPClient.getInstance().isEmailConfirmed ->
                    if (!HTTPClient.getInstance().isPhoneConfirmed) {
                        navigator.startConfirmSignupActivity(context)
                        dialogInterface.dismiss()
                    }
            }
        }
        builder.setNegativeButton(R.string.cancel, null)
        builder.create().show()
    }

    /**
     * Ids come from the companion constants. Items not added in onCreateMenu never arrive here
     * from the menu.
     */
    override fun onMenuItemClick(menuItemId: Int) {
        when (menuItemId) {
            MENU_TICKET -> {
                buyTickets()
                logEvent("buy_tickets_click")
                logEvent("buy_tickets_menu")
            }

            MENU_ACCOUNT ->
                if (HTTPClient.getInstance().isVIP) {
                    logEvent("click_button_manage_account")
                    navigator.startManageAccountActivity()
                } else {
                    navigator.startVipSignupActivity()
                }

            // Outside a tournament this opens the tournament list, limited to the regular type
            // when gameId is 4. Inside one, it opens that tournament's details.
            MENU_TOURNAMENT -> {
                val tournament = client?.dataProvider?.tournament
                if (tournament == null) {
                    if (Game.getInstance().gameId == 4) {
                        navigator.startTournamentsListActivity(TournamentType.CRIBBAGE_REGULAR)
                    } else {
                        navigator.startTournamentsListActivity(null)
                    }
                } else {
                    navigator.startTournamentDetailsActivity(client?.dataProvider?.tournament)
                }
            }

            MENU_TOURNAMENT_ACC -> navigator.startTournamentsListActivity(TournamentType.CRIBBAGE_ACC)

            MENU_TABLE -> createTable()

            MENU_PREFERENCES -> navigator.startPreferencesActivity()

            MENU_MORE_GAMES -> { }

            MENU_EXIT -> onBackPressed()

            MENU_INVITE_FRIENDS -> Sharing.inviteFacebookFriends()

            MENU_REFERRAL -> navigator.startReferralActivity()

            MENU_CONTACT_US -> navigator.startContactUsActivity()

            MENU_LADDER -> navigator.startLadderHallActivity()

            MENU_FORUM -> navigator.startTopicListActivity()

            // Debug-only item added in onCreateMenu.
            MENU_COUNT_GAME -> {
                val player = client?.dataProvider?.currentPlayer
                Toast.makeText(this, "You play " + player?.statistics?.nGames + " game", Toast.LENGTH_SHORT).show()
            }
            MENU_INFORMATION -> navigator.startPlayerInformationActivity()
        }
    }

    /**
     * The request runs on the Default dispatcher, while parsing and banner updates run back on the
     * main thread. Only PENDING tournaments are kept; they are sorted by their natural order and
     * the first one is picked. A missing or bad "P" value, or any parse error, lands in the catch
     * block and clears the banner.
     */
    private fun getNextTournamentTask() {
        scope.launch {
            val result = withContext(Dispatchers.Default){
                nextTournamentResult()
            }
            try {
                val tournaments = ArrayList<Tournament>()

                val tournamentsJson = result?.get("P") as? String
                val arr = JSONArray(tournamentsJson)
                for (i in 0..arr.length() - 1) {
                    val obj = arr.getJSONObject(i)
                    val t = Tournament(obj)
                    if (t.status == Tournament.Status.PENDING) {
                        tournaments.add(t)
                    }
                }
                Collections.sort(tournaments)
                nextTournament = null
                if (tournaments.size > 0) {
                    val t = tournaments[0]

                    // Only a tournament starting within the next 15 minutes is announced
                    val secondsUntilStart = t.secondsUntilStart
                    // Example: 600 s until start is announced; 0 s or 900 s is not, and
                    // nextTournament stays null.
                    if (secondsUntilStart in 1..899) {
                        nextTournament = t
                    }
                }
            } catch (e: Exception) {
                if (com.zenberel.utils.Log.LOG_ENABLED) {
                    e.printStackTrace()
                }
                nextTournament = null
            }

            tournamentBanner?.setTournament(nextTournament)
            showAppropriateBanner()
        }
    }

    /**
     * False in ONLY_FREE mode or once 20 s of banner time
     * (BUY_TICKETS_BANNER_MAX_VISIBLE_DURATION) have been used.
     */
    private fun shouldDisplayBuyTicketsBanner(): Boolean {
        return Mode.getCurrentMode() != Mode.ONLY_FREE && buyTicketsBannerVisibleDuration < BUY_TICKETS_BANNER_MAX_VISIBLE_DURATION
    }

    /**
     * Hides both banners, then shows at most one: in FULL mode the tournament banner takes
     * priority; otherwise a known player who is not a money player sees the buy-tickets banner
     * while its time budget lasts. Showing it resets the tick timestamp, so time already spent
     * hidden is not counted.
     */
    private fun showAppropriateBanner() {
        val buyTicketsBannerVisible = findViewById<SyvaVexBanner>(R.id.syvaVexBanner)?.visibility == View.VISIBLE
        tournamentBanner?.visibility = View.GONE
        findViewById<SyvaVexBanner>(R.id.syvaVexBanner)?.visibility = View.GONE
        if (Mode.getCurrentMode() == Mode.FULL) {
            if (tournamentBanner?.tournament != null) {
                tournamentBanner?.visibility = View.VISIBLE
            } else {
                val player = client?.dataProvider?.currentPlayer
                if (player != null && !player.isMoneyPlayer) {
                    if (shouldDisplayBuyTicketsBanner()) {
                        findViewById<SyvaVexBanner>(R.id.syvaVexBanner)?.visibility = View.VISIBLE
                        lastBuyTicektsBannerCheck = 0
                        handler.post(checkBuyTicketsBanner)
                    } else if (buyTicketsBannerVisible) {
                        findViewById<SyvaVexBanner>(R.id.syvaVexBanner)?.visibility = View.GONE
                    }
                }
            }
        }
    }

    /**
     * Keeps the ticket box hidden in ONLY_FREE mode and visible in every other mode.
     */
    private fun refresh() {
        tablesHeader?.refresh()
        if (Mode.getCurrentMode() == Mode.ONLY_FREE) {
            findViewById<RelativeLayout>(R.id.ticketBox)?.visibility = View.INVISIBLE
        } else {
            findViewById<RelativeLayout>(R.id.ticketBox)?.visibility = View.VISIBLE
        }
    }

    /**
     * Set in showTables before the polling runnables start.
     */
    private var timeOfOpening = 0L
    /**
     * Polls every second until onPause removes it. The versions start at -1, so the first run
     * always loads both lists. Later runs reload a list only when its version changes, or when it
     * is unavailable, in which case the stored version becomes 0.
     */
    private val refreshTablesList = object : Runnable {
        private var tableVersion = -1
        private var playersVersion = -1
        override fun run() {
            val dp = client?.dataProvider

            val newTableVersion = dp?.tablesListVersion
            if (newTableVersion == null || tableVersion != newTableVersion) {
                adapter?.replaceTables(dp?.getTables())
                tableVersion = newTableVersion ?: 0
            }

            val newPlayersVersion = dp?.playersListVersion
            if (newPlayersVersion == null || playersVersion != newPlayersVersion) {
                adapter?.replacePlayers(dp?.getPlayersList(DataProvider.PlayerFilter.REAL_PLAYER))
                playersVersion = newPlayersVersion ?: 0
            }

            val currentPlayer = client?.dataProvider?.currentPlayer
            if (currentPlayer != null) {
                findViewById<AutoResizeTextView>(R.id.userNameLabel)?.text = currentPlayer.name
                findViewById<TextView>(R.id.userRatingLabel)?.text = currentPlayer.rating.toString()
                setImageUserAvatar(currentPlayer)
            }

            handler.postDelayed(this, 1000L)
        }
    }

    private val eventListener = MainHallEventListener()

    /**
     * Refreshes the player total, the last-activity line and the ticket balance every second.
     * UNKNOWN activity clears the line instead of showing a label.
     */
    private val refreshStatusLine = object : Runnable {

        override fun run() {

            val dataProvider = client?.dataProvider

            findViewById<AutoResizeTextView>(R.id.totalLabel).text = getString(R.string.total_with_arg, adapter?.players?.size)

            val activity = dataProvider?.lastActivity
            if (activity == DataProvider.PlayerListActivity.UNKNOWN) {
                findViewById<AutoResizeTextView>(R.id.lastActivityLabel)?.setText("")
            } else {
                findViewById<AutoResizeTextView>(R.id.lastActivityLabel).text = getString(activity?.textResId ?: 0) + dataProvider?.lastActivityPlayer?.name
            }

            val currentPlayer = dataProvider?.currentPlayer
            if (currentPlayer != null) {
                findViewById<TextView>(R.id.ticketLabel)?.text = currentPlayer.account.toString()
            }

            handler.postDelayed(this, 1000L)
        }
    }

    /**
     * Reposts itself every second only while the current player is unknown; once a player is known
     * it stops.
     */
    private val checkTablesCount = object : Runnable {
        override fun run() {
            if (client?.dataProvider?.currentPlayer == null) {
                Log.d("checkTablesCount", "checkTablesCount")
                handler.postDelayed(this, 1000L)
            }
        }
    }
    /**
     * Reposts every second for the first 15 s (TIME_TO_CHECK) after showTables. The first run
     * after that window checks whether the player is seated and does not repost.
     */
    private val checkPossibilityToStartGame = object : Runnable {
        override fun run() {
            val currentTime = System.currentTimeMillis()
            Log.e("checkPossibility", "unknown state")
            if (currentTime - timeOfOpening > TIME_TO_CHECK) {
                val currentPlayer = client?.dataProvider?.currentPlayer
                Log.e("checkPossibility", "player is known")
                if (currentPlayer?.table != null) {
                    Log.e("checkPossibility", "evrth is bad. very bad")
                }
            } else {
                handler.postDelayed(this, 1000L)

            }
        }
    }
    /**
     * Reset to 0 in onInvitationsListChanged so each increase starts a full blink sequence.
     */
    private var blinkCount = 0

    /**
     * Each run toggles the badge and counts. Starting visible: hidden for 500 ms, shown for 130
     * ms, hidden for 500 ms, then on the fourth run it is left visible and no longer reposted.
     */
    private val invitesBlink = object : Runnable {
        override fun run() {
            val vis = findViewById<TextView>(R.id.invitationsCountBadge).visibility
            if (vis == View.INVISIBLE) {
                findViewById<TextView>(R.id.invitationsCountBadge).visibility = View.VISIBLE
            } else {
                findViewById<TextView>(R.id.invitationsCountBadge).visibility = View.INVISIBLE
            }

            blinkCount++
            if (blinkCount < 4) {
                if (vis == View.INVISIBLE) {
                    handler.postDelayed(this, 130)
                } else {
                    handler.postDelayed(this, 500)
                }
            } else {
                findViewById<TextView>(R.id.invitationsCountBadge).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Fetches the next tournament right away and then every 180 000 ms (3 minutes) until removed
     * in onPause.
     */
    private val refreshTournamentBanner = object : Runnable {
        override fun run() {
            getNextTournamentTask()
            handler.postDelayed(this, 180000L)
        }
    }

    /**
     * Updates the countdown every second. Once the start time has passed (negative seconds), the
     * tournament is dropped and the banner choice is made again.
     */
    private val refreshTournamentTime = object : Runnable {
        override fun run() {
            val tournament = nextTournament
            if (tournament != null) {
                if ((tournament.secondsUntilStart ?: 0) < 0) {
                    nextTournament = null
                    tournamentBanner?.setTournament(nextTournament)
                    showAppropriateBanner()
                }
                tournamentBanner?.refreshTime()
            }
            handler.postDelayed(this, 1000)
        }
    }

    /**
     * Adds the real time since the previous tick to the visible total. The first tick of a visible
     * stretch adds nothing, because the timestamp is 0. When the total reaches 20 000 ms,
     * showAppropriateBanner hides the banner for good; if the banner is hidden, timing stops and
     * the timestamp resets.
     */
    private val checkBuyTicketsBanner = object : Runnable {
        override fun run() {

            if (findViewById<SyvaVexBanner>(R.id.syvaVexBanner)?.visibility == View.VISIBLE) {

                if (lastBuyTicektsBannerCheck != 0L) {
                    val additionalDuration = System.currentTimeMillis() - lastBuyTicektsBannerCheck
                    buyTicketsBannerVisibleDuration += additionalDuration
                }
                if (buyTicketsBannerVisibleDuration >= BUY_TICKETS_BANNER_MAX_VISIBLE_DURATION) {
                    showAppropriateBanner()
                } else {
                    handler.postDelayed(this, 1000L)
                }
                lastBuyTicektsBannerCheck = System.currentTimeMillis()
            } else {
                lastBuyTicektsBannerCheck = 0
            }
        }
    }

    private fun crashlyticsSetup() {
        scope.launch {
            crashlyticsSetupTask()
        }
    }

    /**
     * Called from showTables only while the player is in a tournament.
     */
    private fun loadTournamentParameter() {
        scope.launch {
            loadTournamentParameterTask(this@MainHallActivity)
        }
    }

    fun buyTickets() {
        ticketPurchase?.startBuyTickets()
    }

    private fun dismissDialog(){
        tableJoinDialogHelper?.hideDialog()
    }

    /**
     * Clears the static instance and cancels the scope, which stops running coroutines. It also
     * closes the billing connection and any open table-join dialog.
     */
    override fun onDestroy() {
        super.onDestroy()
        instance = null
        scope.cancel()
        ticketPurchase?.closeBillingConnection()
        dismissDialog()
    }

    companion object {
        private const val MENU_TABLE = 1
        private const val MENU_PREFERENCES = 2
        private const val MENU_TICKET = 3
        private const val MENU_ACCOUNT = 4
        private const val MENU_TOURNAMENT = 5
        private const val MENU_TOURNAMENT_ACC = 6
        private const val MENU_MORE_GAMES = 7
        private const val MENU_EXIT = 8
        private const val MENU_INVITE_FRIENDS = 9
        private const val MENU_CONTACT_US = 10
        private const val MENU_REFERRAL = 11
        private const val MENU_LADDER = 12
        private const val MENU_FORUM = 13
        private const val MENU_COUNT_GAME = 14
        private const val MENU_INFORMATION = 144
        private val ic_menu_share = android.R.drawable.ic_menu_share
        /**
         * Request code for the create-table screen, checked in onActivityResult.
         */
        private const val MAIN_HALL_INVOKED = 1
        private const val ACTION_CLEAR_SESSION = "com.lirina.gamesuite.CLEAR_SESSION"
        private const val INTENT_EXTRA_TABLE_OPTIONS = "TABLE_OPTIONS"
        private const val RC_CHANGE_LOGIN = 42
        /**
         * 20 seconds in total, across every time the buy-tickets banner is shown for this activity
         * instance.
         */
        private const val BUY_TICKETS_BANNER_MAX_VISIBLE_DURATION: Long = 20 * 1000
        /**
         * Set in onCreate and cleared in onDestroy, so it is null whenever no lobby activity
         * exists.
         */
        @JvmStatic
        var instance: MainHallActivity? = null
        /**
         * Milliseconds after showTables during which checkPossibilityToStartGame keeps polling.
         */
        private const val TIME_TO_CHECK = 15000
    }
}
