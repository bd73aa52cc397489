/*
 * Runs a rating and rank calculator for the signed-in ladder player. On creation, a main-thread
 * coroutine shows a progress dialog and loads the player's game counts, average opponent rating,
 * rating, rank and ladder membership. It stores the counts in the x-prefixed fields and then calls
 * initCalcs, which wires the radio group and the calculate button. Because the button gets its
 * listener only after that load, projectRaiting sees the loaded fields rather than their zero
 * defaults. Rating answers come from projectRaiting through the two rating wrappers, and rank
 * answers come from the two rank wrappers, which move the rank toward the opponent's.
 */
package com.syvavex.base.ladder.presentation.activities.calc

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.syvavex.base.BaseActivity
import com.syvavex.base.R
import com.syvavex.base.httpserver.HTTPClient
import com.syvavex.base.ladder.data.PlayerInfoRepository
import com.zenberel.utils.ButtonPlus
import com.zenberel.utils.SafeProgressDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.math.floor
import kotlin.math.pow

class LadderCalcActivity: BaseActivity() {

    /**
     * Career counts are kept as Double so the divisions in projectRaiting run in floating point.
     * They stay 0.0 until the load in onCreate succeeds.
     */
    var xNGames = 0.0
    var xNWins = 0.0
    var xNLost = 0.0
    var xNDraw = 0.0
    /**
     * Average rating of past opponents; projectRaiting blends it with the new opponent's rating to
     * get the provisional base.
     */
    var xAvgOppRating = 0

    private val playerInfoRepository: PlayerInfoRepository = PlayerInfoRepository()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ladder_calculators)

        val scope = CoroutineScope(Dispatchers.Main)
        scope.launch {
            val progress = SafeProgressDialog.show(this@LadderCalcActivity, this@LadderCalcActivity.getString(R.string.loading),this@LadderCalcActivity.getString(R.string.wait))
            progress.show()
            try {
                // Only the first entry of data is read. An empty list or a failed request is caught
                // below, and the dialog is dismissed.
                val playerData = playerInfoRepository.getCalculatorPlayerInfo()
                xNGames = playerData.data[0].nGames
                xNWins = playerData.data[0].nWon
                xNLost = playerData.data[0].nLost
                xAvgOppRating = playerData.data[0].avgOppRating
                xNDraw = playerData.data[0].nDraw
                // The ladder lookup is keyed by the HTTP client's user id and runs only after the
                // first request has returned without throwing.
                val playerId = HTTPClient.getInstance().userId.toString()
                val ladderPlayerData = playerInfoRepository.getLadderPlayerInfo(playerId)
                // initCalcs is reached only if both requests succeed. Otherwise the screen keeps
                // its layout defaults and this code attaches no calculate listener.
                initCalcs(playerData.rank, playerData.data[0].rating, ladderPlayerData.ladderPlayer)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Runs after both the success path and a caught exception, so the dialog does not stay
            // open on failure.
            progress.dismiss()
        }

        findViewById<ButtonPlus>(R.id.backButton).setOnClickListener {
            onBackPressed()
        }
    }

    /**
     * An isLadderPlayer value of 1 keeps the rank option enabled, while 0, null or any other value
     * disables it. The button listener set here is replaced on every radio change so that the
     * button always runs the calculation for the visible view.
     */
    private fun initCalcs(rank: Int, raiting: Int, isLadderPlayer: Int? = 0) {
        findViewById<EditText>(R.id.myRating).setText(raiting.toString())
        val radioGroup = findViewById<RadioGroup>(R.id.calcGroup)
        // The rating option is checked before the change listener is attached below, so this
        // initial selection does not run the view-swapping code.
        radioGroup.check(R.id.ratingRadioBtn)
        if (isLadderPlayer != 1) {
            findViewById<RadioButton>(R.id.rankRadioBtn).isEnabled = false
            findViewById<RadioButton>(R.id.rankRadioBtn).text = "Rank (only Ladder Players)"
        }
        findViewById<Button>(R.id.makeCalcBtn).setOnClickListener {
            val winResultValue = getWinRatingValue(findViewById<EditText>(R.id.myRating).text.toString(), findViewById<EditText>(R.id.theirRating).text.toString())
            val loseResultValue = getLoseRatingValue(findViewById<EditText>(R.id.myRating).text.toString(), findViewById<EditText>(R.id.theirRating).text.toString())
            findViewById<TextView>(R.id.winResult).text =
                "if you WIN your rating will be: " + winResultValue
            findViewById<TextView>(R.id.loseResult).text =
                "if you LOSE your rating will be: " + loseResultValue
        }

        radioGroup.setOnCheckedChangeListener { group, checkedId ->
            if (checkedId == R.id.ratingRadioBtn) {
                findViewById<LinearLayout>(R.id.ratingCalc).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.rankCalc).visibility = View.GONE
                // Switching back to rating resets my rating to the loaded value, which discards
                // any edit.
                findViewById<EditText>(R.id.myRating).setText(raiting.toString())
                findViewById<TextView>(R.id.winResult).text =
                    "if you WIN your rating will be:"
                findViewById<TextView>(R.id.loseResult).text =
                    "if you LOSE your rating will be:"
                findViewById<Button>(R.id.makeCalcBtn).setOnClickListener {
                    val winResultValue = getWinRatingValue(findViewById<EditText>(R.id.myRating).text.toString(), findViewById<EditText>(R.id.theirRating).text.toString())
                    val loseResultValue = getLoseRatingValue(findViewById<EditText>(R.id.myRating).text.toString(), findViewById<EditText>(R.id.theirRating).text.toString())
                    findViewById<TextView>(R.id.winResult).text =
                        "if you WIN your rating will be: " + winResultValue
                    findViewById<TextView>(R.id.loseResult).text =
                        "if you LOSE your rating will be: " + loseResultValue
                }
            } else if (checkedId == R.id.rankRadioBtn) {
                findViewById<LinearLayout>(R.id.ratingCalc).visibility = View.GONE
                findViewById<LinearLayout>(R.id.rankCalc).visibility = View.VISIBLE
                // Likewise, switching to rank resets my rank to the loaded rank.
                findViewById<EditText>(R.id.myRank).setText(rank.toString())
                findViewById<TextView>(R.id.winResult).text =
                    "if you WIN your rank will be:"
                findViewById<TextView>(R.id.loseResult).text =
                    "if you LOSE your rank will be:"
                findViewById<Button>(R.id.makeCalcBtn).setOnClickListener {
                    val winResultValue = getWinRankValue(findViewById<EditText>(R.id.myRank).text.toString(), findViewById<EditText>(R.id.theirRank).text.toString())
                    val loseResultValue = getLoseRankValue(findViewById<EditText>(R.id.myRank).text.toString(), findViewById<EditText>(R.id.theirRank).text.toString())
                    findViewById<TextView>(R.id.winResult).text =
                        "if you WIN your rank will be: " + winResultValue
                    findViewById<TextView>(R.id.loseResult).text =
                        "if you LOSE your rank will be: " + loseResultValue
                }
            }
        }
    }

    /**
     * Returns either the projected rating as text or a message. A blank or non-numeric field makes
     * toInt throw NumberFormatException, which yields the fill-in message. Both ratings must be at
     * least 1000, so exactly 1000 passes the check.
     */
    internal fun getWinRatingValue (myValue: String, theirValue: String): String {
        try {
            if (!checkRaitValueValidity(myValue.toInt(), theirValue.toInt()))
                return "Rating must be > 1000"
            else
                return projectRaiting("W", myValue.toInt(), theirValue.toInt()).toString()
        } catch (e: NumberFormatException) {
            return "All fields must be filled"
        }
    }

    internal fun getLoseRatingValue (myValue: String, theirValue: String): String {
        try {
            if (!checkRaitValueValidity(myValue.toInt(), theirValue.toInt()))
                return "Rating must be > 1000"
            else
                return  projectRaiting("L", myValue.toInt(), theirValue.toInt()).toString()
        } catch (e: NumberFormatException) {
            return "All fields must be filled"
        }
    }

    /**
     * A smaller rank number counts as ahead. Losing to the player just behind (their = my + 1)
     * takes their place, and losing to someone further behind moves to the floor of the midpoint:
     * my 4 against their 10 gives 7. Losing to someone ahead leaves the rank unchanged.
     */
    internal fun getLoseRankValue (myValue: String, theirValue: String): String {
        try {
            var myValueNum = myValue.toInt()
            var theirValueNum = theirValue.toInt()
            // Equality is tested before positivity, so 0 against 0 reports the equal-ranks
            // message.
            if (!checkRankValueEqualValidity(myValueNum, theirValueNum))
                return "Ranks cannot be equal"
            else if (!checkRankValuePositiveValidity(myValueNum, theirValueNum))
                return "Rank must be positive number"
            else {
                if (theirValueNum == myValueNum + 1) {
                    myValueNum = theirValueNum
                } else if (theirValueNum > myValueNum + 1) {
                    // Both numbers are at least 1 here, so the floor of the halved sum equals
                    // integer division of the sum by 2.
                    myValueNum = floor((myValueNum + theirValueNum)/2.0).toInt()
                }
                return myValueNum.toString()
            }
        } catch (e: NumberFormatException) {
            return "All fields must be filled"
        }
    }

    /**
     * Mirrors the lose case. My 10 beating their 4 gives floor(14 / 2.0) = 7, my 5 beating their 4
     * gives 4, and beating a larger rank number leaves my rank as it is.
     */
    internal fun getWinRankValue (myValue: String, theirValue: String): String {
        try {
            var myValueNum = myValue.toInt()
            var theirValueNum = theirValue.toInt()
            if (!checkRankValueEqualValidity(myValueNum, theirValueNum))
                return "Ranks cannot be equal"
            else if (!checkRankValuePositiveValidity(myValueNum, theirValueNum))
                return "Rank must be positive number"
            else {
                if (myValueNum == theirValueNum + 1) {
                    myValueNum = theirValueNum
                } else if (myValueNum > theirValueNum + 1) {
                    myValueNum = floor((myValueNum + theirValueNum)/2.0).toInt()
                }
                return myValueNum.toString()
            }
        } catch (e: NumberFormatException) {
            return "All fields must be filled"
        }
    }

    // Provisional formula below 20 games, K-factor formula otherwise; the change is capped at 50 points
    private fun projectRaiting(gameResult: String, playerXRaiting: Int, opponentRaiting: Int): Int {
        val playerXSessionAvgRaiting = xAvgOppRating
        val opponentRating = opponentRaiting

        val k: Int
        var playerXNewRaiting: Long

        // Running average of opponent ratings including this game. For example, 9 games averaging
        // 1500 plus a 1600 opponent gives round(15100 / 10) = 1510.
        val playerXPresentRaiting = Math.round((playerXSessionAvgRaiting * xNGames + opponentRating) / (xNGames + 1)).toInt()
        val newNGames = xNGames + 1.0
        // These are local copies, so a projection never changes the stored counts. D changes
        // neither count, and any result other than W or D counts as a loss. Callers here pass only
        // W or L.
        var nWins = xNWins
        var nLoses = xNLost
        when(gameResult) {
            "W" -> nWins++
            "D" -> {}
            else -> nLoses++
        }

        // newNGames includes this game, so this branch covers at most 18 earlier games. Example: 5
        // wins and 3 losses in 9 games, then a win, gives 400 * (6 - 3) / 10 + 1510 = 1630.
        if (newNGames < 20) {
            playerXNewRaiting = Math.round((400 * (nWins - nLoses) / newNGames) + playerXPresentRaiting)
            if (playerXNewRaiting < 0) playerXNewRaiting = 0
            // In this branch a win never lowers the rating and a loss never raises it. Because &&
            // binds tighter than ||, each result is paired with its own comparison.
            if (gameResult == "W" && playerXNewRaiting < playerXRaiting
                || (gameResult == "L" && playerXNewRaiting > playerXRaiting)
            ) {
                playerXNewRaiting = playerXRaiting.toLong()
            }
        } else {
            // K is 32 below 2100, 24 from 2100 up to 2399, and 16 from 2400 up, judged on the
            // player's current rating.
            k = if (playerXRaiting < 2100) 32 else if (playerXRaiting < 2400) 24 else 16
            // Expected score against this opponent. Equal ratings give 0.5, so a win with K 32
            // adds round(32 * 0.5) = 16.
            val we = 1 / (1 + 10.0.pow((opponentRating - playerXRaiting) / 400.0))
            val oe = if ("W" == gameResult) 1.0 else if ("D" == gameResult) 0.5 else 0.0
            playerXNewRaiting = Math.round(k * (oe - we) + playerXRaiting)
        }
        // Continuing the provisional example with a current rating of 1550: 1630 is 80 points up,
        // so the result is cut to 1600.
        if (playerXNewRaiting - playerXRaiting > 50) {
            playerXNewRaiting = (playerXRaiting + 50).toLong()
        } else if (playerXNewRaiting - playerXRaiting < -50) {
            playerXNewRaiting = (playerXRaiting - 50).toLong()
        }
        return playerXNewRaiting.toInt()
    }

    private fun checkRaitValueValidity (myValue: Int, theirValue: Int): Boolean {
        return myValue >= 1000 && theirValue >= 1000
    }

    private fun checkRankValueEqualValidity (myValue: Int, theirValue: Int): Boolean {
        return myValue != theirValue
    }

    private fun checkRankValuePositiveValidity (myValue: Int, theirValue: Int): Boolean {
        return myValue >= 1 && theirValue >= 1
    }

    companion object {
        /**
         * Starts the calculator screen from the given context without returning anything.
         */
        fun newInstance(context: Context) {
            val intent = Intent(context, LadderCalcActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun isAuthorizationRequires(): Boolean {
        return true
    }
}
