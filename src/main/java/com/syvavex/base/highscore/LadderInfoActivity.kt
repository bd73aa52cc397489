/*
 * Shows ladder ranks for the current player and for the players whose ids arrive as a
 * comma-separated intent extra, closing at once if the connection is down or no entry parses.
 * onCreate builds one row per player: a name with avatar, plus a spinner and a rank label tagged
 * by player id. loadRating finds those views by tag, shows spinners, fetches ranks off the main
 * thread, then swaps back to labels. Buttons open the ladder hall, the forum or a ticket purchase.
 */
package com.syvavex.base.highscore

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.syvavex.base.BaseActivity
import com.syvavex.base.Game
import com.syvavex.base.R
import com.syvavex.base.httpserver.ApiWrapper
import com.syvavex.base.ladder.presentation.activities.main.LadderHallActivity
import com.syvavex.base.forum.ui.topicList.TopicListActivity
import com.syvavex.base.model.Player
import com.syvavex.base.purchaseTickets.TicketPurchase
import com.zenberel.utils.DIPConvertor
import com.zenberel.utils.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

class LadderInfoActivity : BaseActivity() {

    private var playerContainer: LinearLayout? = null
    var ticketPurchase: TicketPurchase? = null

    /**
     * Main dispatcher lets loadRating touch views before and after its background step; onDestroy
     * cancels it so a pending load stops.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.ladder_info)

        playerContainer = findViewById(R.id.players_container)

        val rulesText = findViewById<TextView>(R.id.rulesText)
        rulesText.text = Html.fromHtml(getString(R.string.ladder_rules))
        rulesText.setOnClickListener {
            val openRulesIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://ladder-site.example/ladder_rules.shtml"))
            startActivity(openRulesIntent)
        }

        val connectManager = getConnectManager()
        val client = connectManager.tcpClient
        val dataProvider = client?.getDataProvider()
        // Only an existing, disconnected client ends the screen here; with no client, dataProvider
        // and so currentPlayer are null, and the next check finishes instead.
        if (client != null && !client.isConnected) {
            finish()
            return
        }

        val currentPlayer = dataProvider?.currentPlayer

        val otherPlayersId = intent.getStringExtra(INTENT_PARAM_OTHER_PLAYER_ID)
        if (currentPlayer == null || otherPlayersId == null || TextUtils.isEmpty(otherPlayersId)) {
            finish()
            return
        }

        // For the extra "12,abc, 7" only 12 is kept: "abc" and " 7" fail Integer.valueOf, which
        // does not trim spaces, and are skipped.
        val otherPlayerIds = otherPlayersId.split(",").toTypedArray()
        var otherPlayers = ArrayList<Player?>()
        for (otherPlayerId in otherPlayerIds) {
            try {
                val playerId = Integer.valueOf(otherPlayerId)
                // dataProvider is non-null here, since a null provider would have left
                // currentPlayer null and finished above; a null result from getPlayer is still
                // added.
                val player = dataProvider!!.getPlayer(playerId)
                otherPlayers.add(player)
            } catch (ignored: NumberFormatException) {
                // ignored - entries that are not valid player ids are skipped
            }
        }

        // True only when no entry parsed as a number; unresolved players stay in the list as
        // nulls.
        if (otherPlayers.isEmpty()) {
            finish()
            return
        }

        // The current player goes last, so it always takes the highest index in the rank request.
        otherPlayers.add(currentPlayer)

        for (player in otherPlayers) {
            addPlayerView(player)
        }

        ticketPurchase = TicketPurchase(this)

        scope.launch {
            loadRating(otherPlayers)
        }
    }

    /**
     * Builds a 40dp row whose name label fills the width left by the value frame; spinner and rank
     * label share that frame with tags "progress_<pid>" and "position_<pid>", so a null player
     * gives tags ending in "null" and duplicate pids make lookups reach only the first matching
     * view.
     */
    private fun addPlayerView(player: Player?) {
        val playerLayout = LinearLayout(this)
        playerLayout.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                DIPConvertor.dptopx(40))
        playerContainer?.addView(playerLayout)

        val playerName = TextView(this)
        playerName.layoutParams = LinearLayout.LayoutParams(DIPConvertor.dptopx(0), ViewGroup.LayoutParams.FILL_PARENT, 1f)
        playerName.gravity = Gravity.CENTER_VERTICAL
        playerName.text = player?.getMoneyUsername()
        playerName.tag = "username_" + player?.getPid()

        setAvatar(playerName, player?.getAvatar(Player.AvatarSize.MEDIUM))

        playerLayout.addView(playerName)

        val valuesLayout = FrameLayout(this)
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.CENTER_VERTICAL
        valuesLayout.layoutParams = params
        playerLayout.addView(valuesLayout)

        val progress = ProgressBar(this, null, android.R.attr.progressBarStyleSmall)
        progress.tag = TAG_PLAYER_PROGRESS_PREFIX + player?.getPid()
        progress.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        valuesLayout.addView(progress)

        val rank = TextView(this)
        rank.tag = TAG_PLAYER_POSITION_PREFIX + player?.getPid()
        rank.gravity = Gravity.CENTER_VERTICAL
        rank.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT)
        valuesLayout.addView(rank)
    }

    /**
     * Sets the bitmap as the left compound drawable at its intrinsic size, or clears all four
     * drawables when there is no avatar.
     */
    private fun setAvatar(playerName: TextView, avatar: Bitmap?) {
        if (avatar == null) {
            playerName.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        } else {
            playerName.setCompoundDrawablesWithIntrinsicBounds(BitmapDrawable(resources, avatar), null, null, null)
        }
    }

    /**
     * Players are numbered from 1 in list order for request and reply: with A (pid 5) and B (pid
     * 9), player_name2 carries B's name and reply key rank2 is stored under rank_player_9.
     */
    suspend fun loadRating(players: List<Player?>) {
        val playerRanks: MutableMap<String, Any?> = HashMap()
        for (player in players) {
            playerContainer?.findViewWithTag<View>(TAG_PLAYER_POSITION_PREFIX + player?.getPid())?.visibility = View.GONE
            playerContainer?.findViewWithTag<View>(TAG_PLAYER_PROGRESS_PREFIX + player?.getPid())?.visibility = View.VISIBLE
        }
        withContext(Dispatchers.Default) {
            try {
                val params = HashMap<String, String>()
                val game = Game.getInstance()
                params[PARAM_GAME_ID] = game?.getGameId().toString()
                var i = 1
                for (player in players) {
                    // Lowercased with the device's default locale; a null player or name sends an
                    // empty string.
                    params[PARAM_PLAYER_NAME_PREFIX + i++] = player?.getName()?.lowercase(Locale.getDefault()) ?: ""
                }
                val jsonObject = ApiWrapper.requestAction("get_ladder_rank2", params)
                i = 1
                for (player in players) {
                    val rank = jsonObject["rank" + i++]
                    playerRanks[PARAM_RANK_PLAYER_PREFIX + player?.getPid()] = rank
                }
            } catch (e: Exception) {
                if (Log.LOG_ENABLED) {
                    Log.e("Cannot get ranking")
                    e.printStackTrace()
                }
            }
        }
        // Back on the main thread, every row swaps the spinner for the label whether or not a rank
        // arrived.
        for (player in players) {
            playerContainer?.findViewWithTag<View>(TAG_PLAYER_POSITION_PREFIX + player?.getPid())?.visibility = View.VISIBLE
            playerContainer?.findViewWithTag<View>(TAG_PLAYER_PROGRESS_PREFIX + player?.getPid())?.visibility = View.GONE

            val rank = playerRanks[PARAM_RANK_PLAYER_PREFIX + player?.getPid()] as String?

            if (!TextUtils.isEmpty(rank)) {
                val textField = playerContainer?.findViewWithTag<TextView>(TAG_PLAYER_POSITION_PREFIX + player?.getPid())
                if (rank == "-") {
                    textField?.text = getString(R.string.ladder_rank_none)
                } else {
                    textField?.text = "#$rank"
                }
            }
        }
    }

    fun onLadderClicker(v: View?) {
        val ladderIntent = Intent(this, LadderHallActivity::class.java)
        startActivity(ladderIntent)
    }

    fun onForumClicker(v: View?) {
        val forumIntent = Intent(this, TopicListActivity::class.java)
        startActivity(forumIntent)
    }

    /**
     * Does nothing when onCreate finished before creating ticketPurchase.
     */
    fun buyTickets(v: View?) {
        ticketPurchase?.startBuyTickets()
    }

    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
        ticketPurchase?.closeBillingConnection()
    }

    override fun isAuthorizationRequires(): Boolean = true

    companion object {
        const val INTENT_PARAM_OTHER_PLAYER_ID = "intent_param_other_player_id"
        const val PARAM_PLAYER_NAME_PREFIX = "player_name"
        const val PARAM_RANK_PLAYER_PREFIX = "rank_player_"
        const val PARAM_GAME_ID = "game_id"

        /**
         * Joined with a player's pid to find that row's rank label and spinner.
         */
        const val TAG_PLAYER_POSITION_PREFIX = "position_"
        const val TAG_PLAYER_PROGRESS_PREFIX = "progress_"
    }
}
