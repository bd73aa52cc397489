/*
 * Shows a ladder player's profile: region, nickname and avatar above a grid of statistics, tourney
 * totals and recent game rows. onCreate wires the back and challenge buttons, then init builds
 * placeholder grid items, sets up a 30-span grid and launches a main-thread coroutine. That
 * coroutine fetches player info from the repository and passes it to fillUSerData, which writes
 * values into the shared recyclerDataList by fixed index and appends the last-game cells. With a
 * uid extra the screen shows that player and also fetches whether a challenge can be created;
 * without one, the repository is called with no id and the challenge button is hidden.
 */
package com.syvavex.base.ladder.presentation.activities.playerInfo

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.syvavex.base.BaseActivity
import com.syvavex.base.R
import com.syvavex.base.ladder.data.PlayerInfoRepository
import com.syvavex.base.ladder.model.LadderPlayerInfo
import com.syvavex.base.ladder.model.challenge.ChallengeCanCreate
import com.syvavex.base.ladder.presentation.activities.challengeCreate.LadderChallengeCreateActivity
import com.syvavex.base.ladder.presentation.activities.ladderPoints.LadderPointsActivity
import com.syvavex.base.ladder.presentation.activities.playerInfo.recycler.LadderPlayerInfoAdapter
import com.syvavex.base.ladder.presentation.activities.playerInfo.recycler.model.Header
import com.syvavex.base.ladder.presentation.activities.playerInfo.recycler.model.Item
import com.syvavex.base.ladder.presentation.activities.playerInfo.recycler.model.LastResultItem
import com.syvavex.base.ladder.presentation.activities.playerInfo.recycler.model.StatisticsItem
import com.syvavex.base.manageaccount.CountriesManager
import com.syvavex.base.tournament.AvatarsManager
import com.zenberel.utils.ButtonPlus
import com.zenberel.utils.MessageBox
import com.squareup.picasso.Picasso

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LadderPlayerInfoActivity : BaseActivity() {

    /**
     * Grid items in a fixed order: indices 0-10 and 12-13 are StatisticsItem, 11 and 14 are
     * Header, 15-19 are the last-game column titles, and game cells are appended from 20 on.
     * applyPlayerStat, applyLastResultItem and the span lookup all depend on this order.
     */
    private var recyclerDataList: MutableList<Item>? = null

    private val playerInfoRepository = PlayerInfoRepository()


    /**
     * Both fields stay null until canPlayerCreateChallenge returns, so until then a tap on the
     * challenge button does nothing.
     */
    private var canChallengeCanCreate = ChallengeCanCreate(null,null)

    private val adapter = LadderPlayerInfoAdapter(this)

    companion object {




        // Intent extra key for the player id; whether it is present decides which player is loaded
        // and whether challenging is offered.
        private const val UID_ARG_PARAM = "uid"

        // Opens the screen with no uid, which loads info through the no-argument repository call
        // and hides the challenge button.
        fun newInstance(context: Context) {
            val intent = Intent(context, LadderPlayerInfoActivity::class.java)

            context.startActivity(intent)
        }

        // Opens the screen for the given player id, which also enables the challenge button.
        fun newInstance(context: Context, uid:Long) {
            val intent = Intent(context, LadderPlayerInfoActivity::class.java)
            intent.putExtra(UID_ARG_PARAM, uid)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_ladder_player_info)

        findViewById<ButtonPlus>(R.id.backButton).setOnClickListener {
            onBackPressed()
        }

        init()

        if (intent.hasExtra(UID_ARG_PARAM)) {
            findViewById<ButtonPlus>(R.id.challengeButton).setOnClickListener {
                // A non-null canchallenge opens challenge creation for the same uid; otherwise the
                // server message is shown if there is one, and nothing happens if both are null.
                if(canChallengeCanCreate.canchallenge != null)
                    LadderChallengeCreateActivity.newInstance(this@LadderPlayerInfoActivity, intent.getLongExtra(UID_ARG_PARAM, -1))
                else {
                    if(canChallengeCanCreate.message != null)
                        MessageBox.show("Error", canChallengeCanCreate.message)
                }
            }
        } else {
            // INVISIBLE keeps the button's space in the layout, unlike GONE.
            findViewById<ButtonPlus>(R.id.challengeButton).visibility = View.INVISIBLE
        }
    }

    // "last games" columns: date, opponent avatar + name, result, my rank, their rank
    private fun init() {

        // Placeholders with null values are shown until data arrives. The ladder points item is
        // clickable and passes its current value on, falling back to a fixed string while it is
        // still null; without a uid extra, getLongExtra yields -1.
        recyclerDataList = mutableListOf(
                StatisticsItem("rank", null),
                StatisticsItem("ladder points", null, true, onClickListener =  {statisticsItem ->
                    LadderPointsActivity.newInstance(this, intent.getLongExtra(UID_ARG_PARAM, -1), statisticsItem.value?: "08 ")
                }),// can click
                StatisticsItem("games", null),
                StatisticsItem("games won", null),
                StatisticsItem("win %", null),
                StatisticsItem("streak", null),
                StatisticsItem("best streak", null),
                StatisticsItem("best rank", null),
                StatisticsItem("idle days", null),
                StatisticsItem("week won/lost", null),
                StatisticsItem("month won/lost", null),
                Header("ladder tourneys"),
                StatisticsItem("tourneys/won", null),
                StatisticsItem("tourneys games/won", null),
                Header("last games"),
                LastResultItem("date", null, isHeader = true),
                LastResultItem("opponent", null, isHeader = true),
                LastResultItem("result", null, isHeader = true),
                LastResultItem("my rank", null, isHeader = true),
                LastResultItem("their rank", null, isHeader = true),
        )

        findViewById<RecyclerView>(R.id.recycler).apply {
            adapter = this@LadderPlayerInfoActivity.adapter

            // Each row has 30 spans: positions 0-8 take 10 (three per row), 9-10 and 12-13 take 15
            // (two per row), headers 11 and 14 span the full row, and every later cell takes 6, so
            // five cells fill a row, matching the five last-game columns.
            layoutManager = GridLayoutManager(this@LadderPlayerInfoActivity, 30).apply {
                spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int {
                        when (position){
                            in 0..8 -> return 10
                            in 9..10 -> return 15
                            //ladder tourneys TAGS
                            11 -> return 30
                            in 12..13 ->return 15
                            //last result TAG
                            14 -> return 30
                            //last result
                            else -> return 6
                        }
                    }
                }
            }
        }
        // Placeholders are handed to the adapter before loading so the grid appears at once.
        adapter.items = recyclerDataList!!

        CoroutineScope(Dispatchers.Main).launch {

            try{

                if (intent.hasExtra(UID_ARG_PARAM)) {
                    // The id goes to getLadderPlayerInfo as a string and to
                    // canPlayerCreateChallenge as a Long.
                    val uid = intent.getLongExtra(UID_ARG_PARAM, -1).toString()
                    val playerInfo = playerInfoRepository.getLadderPlayerInfo(uid)
                    fillUSerData(playerInfo)

                    val uidLong = intent.getLongExtra(UID_ARG_PARAM, -1)

                    // This runs only after fillUSerData, so if the info fetch throws, the
                    // challenge state keeps its null fields.
                    canChallengeCanCreate = playerInfoRepository.canPlayerCreateChallenge(uidLong)
                }
                else{
                    val playerInfo = playerInfoRepository.getLadderPlayerInfo()
                    fillUSerData(playerInfo)
                }
            }
            catch (e: Exception){
                // A failure in either repository call leaves the screen and opens the main hall.
                navigator.startMainHallActivity(true)
            }
        }
    }

    private fun fillUSerData(playerInfo: LadderPlayerInfo) {

        // If the list was never built, init rebuilds it and starts a fresh load; this playerInfo
        // is then dropped.
        if (recyclerDataList == null){
            init()
            return
        }

        val ladderPlayer = playerInfo.ladderPlayer

        // A non-null ladderPlayer means the player is in the ladder and gets the grid; otherwise
        // the notLadderPlayer panel replaces it and only region, nickname and avatar are filled.
        if(ladderPlayer != null) {

            findViewById<RecyclerView>(R.id.recycler).visibility = View.VISIBLE

            findViewById<LinearLayout>(R.id.notLadderPlayer).visibility = View.GONE

            findViewById<TextView>(R.id.region).text = playerInfo.country

            // getCountryFlag returns -1 when there is no flag, in which case no drawable is set.
            CountriesManager.getCountryFlag(playerInfo.ccode).takeIf { it != -1 }?.let {
                findViewById<TextView>(R.id.region).setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(it), null, null, null)
            }

            findViewById<TextView>(R.id.nickname).text = playerInfo.name

            if (playerInfo.userID != null) {
                Picasso.get().load("https://avatars.example/cgi-bin/get_avatar.plx?size=6&uid=" + playerInfo.userID)
                        .into(findViewById<ImageView>(R.id.userAVatar))
            }

            // Indices follow the placeholder order in init; 11 is skipped because it is the
            // tourneys header.
            applyPlayerStat(0, playerInfo.rank.toString())
            applyPlayerStat(1, playerInfo.lPoints.toString())
            applyPlayerStat(2, playerInfo.nGames.toString())
            applyPlayerStat(3, playerInfo.nWon.toString())
            applyPlayerStat(4, playerInfo.winPercent.toString())
            applyPlayerStat(5, playerInfo.streak.toString())
            applyPlayerStat(6, playerInfo.bestStreak.toString())
            applyPlayerStat(7, playerInfo.bestRank.toString())
            applyPlayerStat(8, playerInfo.idle.toString())
            // Missing counts show as 0; for example weekWon 3 with weekLost null gives "3 / 0".
            applyPlayerStat(9, StringBuilder().append(playerInfo.weekWon ?: 0).append(" / ").append(playerInfo.weekLost ?: 0).toString())
            applyPlayerStat(10, StringBuilder().append(playerInfo.monthWon ?: 0).append(" / ").append(playerInfo.monthLost ?: 0).toString())
            applyPlayerStat(12, StringBuilder().append(playerInfo.nTourneys ?: 0).append(" / ").append(playerInfo.nTourneysWon ?: 0).toString())
            applyPlayerStat(13, StringBuilder().append(playerInfo.nTrnGames ?: 0).append(" / ").append(playerInfo.nTrnGamesWon ?: 0).toString())

            // Each game appends five cells in column order to the end of the list, with the
            // opponent cell first added without a bitmap.
            for ((index, game) in playerInfo.weekgames.withIndex()) {
                applyLastResultItem(game.reportTime, null)
                applyLastResultItem(game.opponent, null)
                applyLastResultItem(game.myResult, null)
                applyLastResultItem(game.myRank, null)
                applyLastResultItem(game.theirRank.toString(), null)

                // The avatar arrives later through the listener, which replaces this game's
                // opponent cell with one holding the bitmap.
                AvatarsManager.INSTANCE.loadAvatar(
                    game.oppID.toLong(),
                    object : AvatarsManager.OnAvatarLoadedListener {
                        override fun onAvatartLoaded(id: Long, bmp: Bitmap?) {
                            // opponent cell of this game's row
                            val resultIndex = index * 5 + 20 + 1
                            applyLastResultItem(
                                game.opponent,
                                bmp,
                                resultIndex
                            )
                            adapter.notifyItemChanged(resultIndex)
                        }
                    })
            }

            // The filled list is handed to the adapter again so the new values and appended cells
            // are shown.
            adapter.items = recyclerDataList!!
        }
        else{
            findViewById<RecyclerView>(R.id.recycler).visibility = View.GONE

            findViewById<LinearLayout>(R.id.notLadderPlayer).visibility = View.VISIBLE

            findViewById<TextView>(R.id.region).text = playerInfo.country

            CountriesManager.getCountryFlag(playerInfo.ccode).takeIf { it != -1 }?.let {
                findViewById<TextView>(R.id.region).setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(it), null, null, null)
            }

            findViewById<TextView>(R.id.nickname).text = playerInfo.name

            if (playerInfo.userID != null) {
                Picasso.get().load("https://avatars.example/cgi-bin/get_avatar.plx?size=6&uid=" + playerInfo.userID)
                        .into(findViewById<ImageView>(R.id.userAVatar))
            }

        }
    }


    private fun applyPlayerStat(position: Int, value: String) {

        // Changes the item in place; a position holding a Header or LastResultItem makes the cast
        // throw.
        val item = recyclerDataList!![position] as StatisticsItem

        item.value = value
    }


    /**
     * With no position, a new cell is appended; with a position, the cell there is replaced. The
     * opponent parameter is used as the text of any column.
     */
    private fun applyLastResultItem(
        opponent: String,
        bmp: Bitmap?,
        position: Int?=null
    ) {
        if(position == null)
            recyclerDataList!!.add(LastResultItem(opponent, bmp))
        else
            recyclerDataList!![position] = LastResultItem(opponent, bmp)
    }

    /**
     * Returns true, marking this screen as one that needs a signed-in user.
     */
    override fun isAuthorizationRequires(): Boolean {
        return true
    }


}
