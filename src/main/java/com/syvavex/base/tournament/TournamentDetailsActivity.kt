/*
 * Shows one tournament's details, lets the user sign up or withdraw, and lets participants or
 * admins enter or leave its room. onCreate reads the Tournament from the intent and renders it
 * with updateInterface. Each onResume refetches bracket data through launchUpdateTask, merges it
 * into the same Tournament object and renders again. The sign-up button runs launchToggleTask,
 * which calls the action API, then refetches on success or turns the returned code into a message
 * or dialog. Two in-progress flags stop overlapping requests, and the main-thread scope is
 * cancelled in onDestroy.
 */
package com.syvavex.base.tournament

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.syvavex.base.BaseActivity
import com.syvavex.base.Game
import com.syvavex.base.R
import com.syvavex.base.httpserver.ApiWrapper
import com.syvavex.base.httpserver.HTTPClient
import com.syvavex.base.mainhall.MainHallActivity
import com.syvavex.base.model.Tournament
import com.syvavex.base.purchaseTickets.TicketPurchase
import com.syvavex.base.ui.navigators.ActivityNavigator
import com.zenberel.utils.InputStreamUtils
import com.zenberel.utils.Log
import com.zenberel.utils.MessageBox
import com.zenberel.utils.SharedHTTPClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.apache.http.NameValuePair
import org.apache.http.message.BasicNameValuePair
import org.json.JSONObject

class TournamentDetailsActivity : BaseActivity() {
    private var ticketPurchase: TicketPurchase? = null
    /**
     * True while a sign-up or withdraw request runs; the button's click listener ignores taps
     * while it is set.
     */
    private var toggleSignupInProgress = false
    private var tournament: Tournament? = null
    /**
     * True while the brackets request runs; onRefreshClicked returns early while it is set, so a
     * resume and a refresh tap do not start two fetches.
     */
    private var updateInProgress = false
    /**
     * Code after each withContext resumes on the main thread here, so views can be touched
     * directly; onDestroy cancels the scope so pending requests stop.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.tournament_details_activity)

        // Its billing connection is closed in onDestroy.
        ticketPurchase = TicketPurchase(this)

        findViewById<Button>(R.id.enterRoomButton)?.background?.setColorFilter(
            0x33FF0000,
            PorterDuff.Mode.MULTIPLY
        )
        findViewById<Button>(R.id.exitRoomButton)?.background?.setColorFilter(
            0x33FF0000,
            PorterDuff.Mode.MULTIPLY
        )

        // The extra must be present and a Tournament; otherwise this non-null cast throws and the
        // activity fails to start.
        tournament = (intent.getSerializableExtra(INTENT_PARAM_TOURNAMENT) as Tournament)

        // The first render uses the intent's copy; onResume then replaces it with fresh server
        // data.
        updateInterface()
        setOnClickListener()
    }

    private fun setOnClickListener() {
        findViewById<Button>(com.syvavex.base.R.id.signupButton).setOnClickListener(View.OnClickListener {
            if (toggleSignupInProgress) return@OnClickListener
            // The choice matches the button label set in updateInterface. Withdrawing starts
            // unforced; the server may answer code 74, which leads to a confirmation and a forced
            // retry.
            if (imParticipating()) {
                withdraw(false)
            } else {
                signup()
            }
        })
    }

    override fun isAuthorizationRequires(): Boolean = true

    override fun onResume() {
        super.onResume()
        // Every return to this screen refetches the brackets.
        onRefreshClicked(null)
    }

    /**
     * Renders the whole screen from the tournament field and resets every section's visibility, so
     * it can run again after each refresh.
     */
    private fun updateInterface() {
        findViewById<EditText>(R.id.startTimeView)?.setText(tournament?.startTime)
        if (tournament?.pairingType == null) {
            findViewById<EditText>(R.id.pairingView)?.visibility = View.INVISIBLE
        } else {
            findViewById<EditText>(R.id.pairingView)?.visibility = View.VISIBLE
            findViewById<EditText>(R.id.pairingView)?.setText(tournament?.pairingType?.title ?: 0)
        }
        findViewById<EditText>(R.id.timeControlView)?.setText(tournament?.timeControl)
        findViewById<EditText>(R.id.entryFeeView)?.setText(tournament?.entryFee)
        findViewById<EditText>(R.id.descriptionView)?.setText(tournament?.description)
        findViewById<EditText>(R.id.login)?.setText(
            tournament?.tournamentDirectorName
        )
        // The avatar arrives later through the listener; 0 is passed when there is no director id.
        AvatarsManager.INSTANCE
            .loadAvatar(
                tournament?.tournamentDirectorId ?: 0L,
                object : AvatarsManager.OnAvatarLoadedListener {
                    override fun onAvatartLoaded(avatarId: Long, bitmap: Bitmap?) {
                        findViewById<ImageView>(R.id.avatarImage)?.setImageBitmap(bitmap)
                    }
                })
        // An empty participant list hides the container entirely.
        if (tournament?.participants?.size == 0) {
            findViewById<LinearLayout?>(R.id.participantsContainer)?.visibility = View.GONE
        } else {
            findViewById<LinearLayout?>(R.id.participantsContainer)?.visibility = View.VISIBLE
            // Keeps child 0 and drops earlier participant rows, so re-rendering does not duplicate
            // them. For example, childCount 5 removes 4 views starting at index 1.
            findViewById<LinearLayout?>(R.id.participantsContainer)?.removeViews(
                1,
                findViewById<LinearLayout?>(R.id.participantsContainer)!!
                    .childCount - 1
            )
            val inflater = LayoutInflater.from(this)
            for (participant in tournament?.participants!!) {
                // The cell layout's root must be a ParticipantCell or this cast throws;
                // attachToRoot is false because the cell is added explicitly below.
                val cell = inflater.inflate(
                    R.layout.tournament_participant_cell,
                    findViewById<LinearLayout>(R.id.participantsContainer), false
                ) as ParticipantCell
                cell.setParticipant(participant)
                findViewById<LinearLayout?>(R.id.participantsContainer)?.addView(cell)
            }
        }
        // Sign-up or withdraw is offered only while the tournament is PENDING.
        if (tournament?.status == Tournament.Status.PENDING) {

            findViewById<Button>(R.id.signupButton)?.visibility = View.VISIBLE
            if (imParticipating()) {
                findViewById<Button>(R.id.signupButton)?.setText(R.string.tournament_withdraw)
            } else {
                findViewById<Button>(R.id.signupButton)?.setText(R.string.tournament_signup)
            }
        } else {
            findViewById<Button>(R.id.signupButton)?.visibility = View.GONE
        }

        // All bracket and table views start hidden; at most one branch below shows its own set.
        changeVisibilityView(View.GONE)
        findViewById<HorizontalScrollView>(R.id.tournamentTableViewContainer)?.visibility =
            View.GONE
        findViewById<TournamentTableView>(R.id.tournamentTableGraphView)?.visibility = View.GONE


        if (tournament?.grid != null) {

            // hide participants, because only grid will be displayed
            findViewById<LinearLayout?>(R.id.participantsContainer)?.visibility = View.GONE

            // Single elimination shows only the winners view and its scroll container; the bracket
            // titles stay hidden.
            if (tournament!!.grid is Tournament.SingleElimGrid) {

                findViewById<TournamentGridView>(R.id.winnersGraphView)?.visibility = View.VISIBLE
                findViewById<HorizontalScrollView>(R.id.winnersGraphViewContainer)?.visibility =
                    View.VISIBLE
                findViewById<TournamentGridView>(R.id.winnersGraphView)
                    ?.setGrid(tournament!!.grid as Tournament.SingleElimGrid)

            } else if (tournament!!.grid is Tournament.DoubleElimGrid) {

                // Double elimination shows all three brackets, titles included.
                changeVisibilityView(View.VISIBLE)

                findViewById<TournamentGridView>(R.id.finalsGraphView)?.setGrid(
                    (tournament!!.grid as Tournament.DoubleElimGrid).finalsBracket
                )
                findViewById<TournamentGridView>(R.id.winnersGraphView)?.setGrid(
                    (tournament!!.grid as Tournament.DoubleElimGrid).winnersBracket
                )
                findViewById<TournamentGridView>(R.id.losersGraphView)?.setGrid(
                    (tournament!!.grid as Tournament.DoubleElimGrid).losersBracket
                )
                // Marks the losers view as a losers bracket.
                findViewById<TournamentGridView>(R.id.losersGraphView)?.setLosersBracket(true)

            } else if (tournament!!.grid is Tournament.RoundRobinGrid) {

                // Round robin uses the table view instead of the bracket views.
                findViewById<HorizontalScrollView>(R.id.tournamentTableViewContainer)?.visibility =
                    View.VISIBLE
                findViewById<TournamentTableView>(R.id.tournamentTableGraphView)?.visibility =
                    View.VISIBLE
                findViewById<TournamentTableView>(R.id.tournamentTableGraphView)
                    ?.setGrid(tournament!!.grid as Tournament.RoundRobinGrid)

            }

        }

        // Null when there is no TCP client or no current player, which is then treated as not an
        // admin.
        val player = connectManager.tcpClient?.dataProvider?.currentPlayer

        // room buttons are shown only to active participants and admins
        if (!imParticipating() || tournament!!.status == Tournament.Status.FINISHED) {
            if (player == null || !player.isAdmin) {
                findViewById<Button>(R.id.enterRoomButton)?.visibility = View.GONE
                findViewById<Button>(R.id.exitRoomButton)?.visibility = View.GONE
                return
            }
        }
        // If the room joined over TCP is this tournament, only Exit is offered; otherwise only
        // Enter.
        if (connectManager.tcpClient?.dataProvider?.tournament != null && connectManager.tcpClient?.dataProvider?.tournament!!.tourneyId == tournament!!.tourneyId) {
            findViewById<Button>(R.id.exitRoomButton)?.visibility = View.VISIBLE
            findViewById<Button>(R.id.enterRoomButton)?.visibility = View.GONE
        } else {
            findViewById<Button>(R.id.enterRoomButton)?.visibility = View.VISIBLE
            findViewById<Button>(R.id.exitRoomButton)?.visibility = View.GONE
        }
    }

    /**
     * Applies one View visibility constant to the title, view and scroll container of the finals,
     * winners and losers brackets.
     */
    private fun changeVisibilityView(isVisibility: Int) {
        findViewById<TextView>(R.id.finalsBracketTitle)?.setVisibility(isVisibility)
        findViewById<TournamentGridView>(R.id.finalsGraphView)?.setVisibility(isVisibility)
        findViewById<HorizontalScrollView>(R.id.finalsGraphViewContainer)?.setVisibility(
            isVisibility
        )

        findViewById<TextView>(R.id.winnersBracketTitle)?.setVisibility(isVisibility)
        findViewById<TournamentGridView>(R.id.winnersGraphView)?.setVisibility(isVisibility)
        findViewById<HorizontalScrollView>(R.id.winnersGraphViewContainer)?.setVisibility(
            isVisibility
        )

        findViewById<TextView>(R.id.losersBracketTitle)?.setVisibility(isVisibility)
        findViewById<TournamentGridView>(R.id.losersGraphView)?.setVisibility(isVisibility)
        findViewById<HorizontalScrollView>(R.id.losersGraphViewContainer)?.setVisibility(
            isVisibility
        )
    }

    /**
     * Takes a View so it can serve as a click handler; internal callers pass null.
     */
    fun onRefreshClicked(v: View?) {
        if (updateInProgress) return
        scope.launch {
            launchUpdateTask()
        }
    }

    /**
     * Swaps the refresh button for a progress bar, fetches in the background, restores the button,
     * merges the JSON and re-renders.
     */
    suspend fun launchUpdateTask() {
        updateInProgress = true
        findViewById<Button>(R.id.refreshButton)?.visibility = View.INVISIBLE
        findViewById<ProgressBar>(R.id.refreshProgress)?.visibility = View.VISIBLE

        // Runs off the main thread. It yields the response body on HTTP 200, and null on any other
        // status, a null response or an exception.
        val result = withContext(Dispatchers.Default) {
            // Sends tournament id, game id, user, session and the action name tourney_brackets.
            val params = ArrayList<NameValuePair?>()
            params.add(
                BasicNameValuePair(
                    "tid",
                    tournament?.tourneyId.toString()
                )
            )
            params.add(BasicNameValuePair("gameid", Game.getInstance().gameId.toString()))
            params.add(BasicNameValuePair("usr", HTTPClient.getInstance().user))
            params.add(BasicNameValuePair("sid", HTTPClient.getInstance().session))
            params.add(BasicNameValuePair("do", "tourney_brackets"))
            try {
                val response = SharedHTTPClient.executeGet(
                    "https://www.server.example/cgi-bin/api.plx", params
                )
                if (response != null && response.statusLine.statusCode == 200) {
                    val entity = response.entity
                    return@withContext InputStreamUtils.toString(entity.content)
                }
            } catch (e: java.lang.Exception) {
                if (Log.LOG_ENABLED) e.printStackTrace()
            }
            null
        }

        // The button is restored before parsing, so a failed fetch still lets the user refresh
        // again.
        updateInProgress = false
        findViewById<Button>(R.id.refreshButton)?.visibility = View.VISIBLE
        findViewById<ProgressBar>(R.id.refreshProgress)?.visibility = View.INVISIBLE
        try {
            // A null or malformed result throws here and is caught below, leaving the tournament
            // as it was.
            val json = JSONObject(result)
            tournament?.updateWithJson(json)
        } catch (e: java.lang.Exception) {
            if (Log.LOG_ENABLED) {
                Log.e("Cannot update tournament")
                e.printStackTrace()
            }
        }
        // Re-renders even when the update failed.
        updateInterface()
    }

    /**
     * Matches the logged-in user's id against the participant list; throws if the tournament or
     * its participants are null.
     */
    private fun imParticipating(): Boolean {
        val userId = HTTPClient.getInstance().userId
        for (user in tournament?.participants ?: throw NullPointerException()) {
            if (user.userId == userId) {
                return true
            }
        }
        return false
    }

    private fun signup() {
        scope.launch {
            launchToggleTask("tourney_signup", false)
        }
    }

    private fun withdraw(force: Boolean) {
        scope.launch {
            launchToggleTask("tourney_withdraw", force)
        }
    }

    /**
     * Shared by sign-up and withdraw. The api argument names the action, and force adds force=1 to
     * the parameters.
     */
    suspend fun launchToggleTask(api: String, force: Boolean) {
        toggleSignupInProgress = true
        findViewById<Button>(R.id.signupButton)?.visibility = View.INVISIBLE
        findViewById<ProgressBar>(R.id.signupProgress)?.visibility = View.VISIBLE

        val errorCode = withContext(Dispatchers.Default) {
            try {
                val params: MutableMap<String?, String?> =
                    HashMap<String?, String?>()
                params["tid"] = tournament?.tourneyId.toString()
                if (force) {
                    params["force"] = "1"
                }
                val result = ApiWrapper.requestAction(
                    api,
                    params
                )
                // A missing code yields null; any exception yields 999. Both reach the
                // unknown-error branch below.
                return@withContext result["code"]?.toInt()
            } catch (ex: java.lang.Exception) {
                return@withContext 999
            }
        }

        // The balance is refreshed after every attempt, whether it succeeded or failed.
        HTTPClient.getInstance().refreshBalance()

        toggleSignupInProgress = false
        findViewById<Button>(R.id.signupButton)?.visibility = View.VISIBLE
        findViewById<ProgressBar>(R.id.signupProgress)?.visibility = View.INVISIBLE
        if (errorCode != null && errorCode == 0) {
            // Success refetches, so the participant list and button label reflect the new state.
            onRefreshClicked(null)
        } else {
            // The dialog title is always the generic error string; only the message varies.
            var resource: Int = R.string.error
            var message = 0
            if (errorCode != null && errorCode == 59) {
                message = R.string.tournament_error_no_tourney_id
            } else if (errorCode != null && errorCode == 60) {
                message = 0
                // Codes 60 and 65 open the ticket-purchase offer instead of a message box. Code 74
                // opens the withdraw warning. Each of these sets message to 0.
                proposeTickets()
            } else if (errorCode != null && errorCode == 61) {
                message = R.string.tournament_error_tourney_is_locked
            } else if (errorCode != null && errorCode == 62) {
                message = R.string.tournament_error_tourney_not_found
            } else if (errorCode != null && errorCode == 63) {
                message = R.string.tournament_error_tourney_not_pendinig
            } else if (errorCode != null && errorCode == 64) {
                message = R.string.tournament_error_already_signed_up
            } else if (errorCode != null && errorCode == 65) {
                message = 0
                proposeTickets()
            } else if (errorCode != null && errorCode == 68) {
                message = R.string.tournament_error_already_started
            } else if (errorCode != null && errorCode == 69) {
                message = R.string.tournament_error_no_tourney_id
            } else if (errorCode != null && errorCode == 70) {
                message = R.string.tournament_error_incorrect_tourney_id
            } else if (errorCode != null && errorCode == 71) {
                message = R.string.tournament_error_tourney_not_pendinig
            } else if (errorCode != null && errorCode == 72) {
                message = R.string.tournament_error_not_signed_up
            } else if (errorCode != null && errorCode == 73) {
                message = R.string.tournament_error_already_started
            } else if (errorCode != null && errorCode == 74) {
                message = 0
                showWidthdrawWarning()
            } else if (errorCode != null && errorCode == 90) {
                message = R.string.tournament_error_maximum_number
            } else if (errorCode != null && errorCode == 91) {
                message = R.string.tournament_error_confirmed_email_phone
            } else {
                message = R.string.tournament_error_unknown
            }
            // A message box is shown only when there is a message and this activity is still in
            // front.
            if (message != 0 && currentActivity === this) {
                MessageBox.show(this, resource, message)
            }
        }
    }

    /**
     * Does nothing unless this activity is in front; confirming starts ticket purchase.
     */
    private fun proposeTickets() {
        if (currentActivity !== this) return
        val builder = AlertDialog.Builder(
            this
        )
        builder.setTitle(R.string.warning)
        builder.setMessage(R.string.tournament_error_no_money)
        builder.setNegativeButton(R.string.cancel, null)
        builder.setPositiveButton(
            R.string.buy_tickets,
            DialogInterface.OnClickListener { dialog, which -> buyTickets() })
        builder.create().show()
    }

    /**
     * Starts the purchase flow through TicketPurchase and logs two analytics events.
     */
    fun buyTickets() {
        ticketPurchase?.startBuyTickets()
        logEvent("buy_tickets_click")
        logEvent("buy_tickets_tournament")
    }

    /**
     * Does nothing unless this activity is in front; confirming re-sends withdraw with force=true.
     */
    private fun showWidthdrawWarning() {
        if (currentActivity !== this) return
        val builder = AlertDialog.Builder(
            this
        )
        builder.setTitle(R.string.warning)
        builder.setMessage(R.string.tournament_error_loose_half)
        builder.setNegativeButton(R.string.cancel, null)
        builder.setPositiveButton(
            R.string.ok,
            DialogInterface.OnClickListener { dialog, which -> withdraw(true) })
        builder.create().show()
    }

    /**
     * Joins the tournament over TCP, then opens MainHallActivity with CLEAR_TOP and SINGLE_TOP, so
     * an existing instance is reused and the activities above it are closed.
     */
    fun enterTournamentRoom(v: View?) {
        connectManager.tcpClient?.connectToTournament(tournament)

        val intent = Intent(this, MainHallActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        startActivity(intent)
    }

    /**
     * Leaves the tournament room over TCP, then navigates to the main hall.
     */
    fun exitTournamentRoom(v: View?) {
        connectManager.tcpClient?.leaveTournamentRoom()
        ActivityNavigator(this).startMainHallActivity(true)
    }

    protected override fun onDestroy() {
        super.onDestroy()
        // Cancelling the scope stops any in-flight refresh or toggle coroutine before it touches
        // this activity's views.
        scope.cancel()
        ticketPurchase?.closeBillingConnection()
    }

    companion object {
        /**
         * Intent extra key the caller must use for the Serializable Tournament read in onCreate.
         */
        const val INTENT_PARAM_TOURNAMENT: String = "tournament"
    }
}
