/*
 * Wraps one AppCompatActivity and turns each navigation request into an explicit Intent, attaching
 * the string-keyed extras the target screen expects. Most methods start the target at once from
 * the wrapped activity. startGameActivity defers the start through a coroutine, and
 * startSignupActivity first checks connectivity. Two overloads start from a caller-supplied
 * Context instead. Target classes come from imports, from AbstractGameFactory or from
 * BaseApplication.
 */
package com.syvavex.base.ui.navigators

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.syvavex.base.BaseApplication
import com.syvavex.base.Mode
import com.syvavex.base.authorization.activities.ChangeLoginActivity
import com.syvavex.base.authorization.activities.ConfirmSignupActivity
import com.syvavex.base.authorization.activities.LoginActivity
import com.syvavex.base.authorization.activities.PagerActivity
import com.syvavex.base.authorization.activities.PromotionActivity
import com.syvavex.base.authorization.activities.RegitrationActivity
import com.syvavex.base.authorization.activities.TermsActivity
import com.syvavex.base.authorization.activities.VipSignupActivity
import com.syvavex.base.chat.ChatActivity
import com.syvavex.base.chat.ChatPlayerInfoActivity
import com.syvavex.base.forum.ui.topicList.TopicListActivity
import com.syvavex.base.game.AbstractGameFactory
import com.syvavex.base.invites.InvitesActivity
import com.syvavex.base.ladder.presentation.activities.main.LadderHallActivity
import com.syvavex.base.mainhall.MainHallActivity
import com.syvavex.base.mainhall.ReferralActivity
import com.syvavex.base.manageaccount.BalanceActivity
import com.syvavex.base.manageaccount.ManageAccountActivity
import com.syvavex.base.manageaccount.PlayerInformationActivity
import com.syvavex.base.model.Player
import com.syvavex.base.model.Tournament
import com.syvavex.base.model.TournamentType
import com.syvavex.base.support.ContactUsActivity
import com.syvavex.base.support.WebViewActivity
import com.syvavex.base.tournament.TournamentDetailsActivity
import com.syvavex.base.tournament.TournamentsListActivity
import com.zenberel.utils.InternetConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Every Intent is built against this activity and started from it, so the navigator must not
 * outlive it.
 */
class ActivityNavigator(private val activity: AppCompatActivity) {

    fun startTournamentDetailsActivity(nextTournament: Tournament?) {
        val intent =
            Intent(activity, TournamentDetailsActivity::class.java)
        // The tournament is passed whole under "tournament". A null tournament is still stored
        // under that key.
        intent.putExtra("tournament", nextTournament)
        activity.startActivity(intent)
    }

    fun startManageAccountActivity() {
        val intent =
            Intent(activity, ManageAccountActivity::class.java)
        activity.startActivity(intent)
    }

    fun startPlayerInformationActivity() {
        val intent =
            Intent(activity, PlayerInformationActivity::class.java)
        activity.startActivity(intent)
    }

    fun startInvitesActivity() {
        val intent = Intent(activity, InvitesActivity::class.java)
        activity.startActivity(intent)
    }

    fun startBalanceActivity() {
        val intent =
            Intent(activity, BalanceActivity::class.java)
        activity.startActivity(intent)
    }

    fun startVipSignupActivity() {
        val intent = Intent(activity, VipSignupActivity::class.java)
        activity.startActivity(intent)
    }

    /**
     * Unlike the other starters, this overload uses the given context for both the Intent and the
     * start, not the wrapped activity.
     */
    fun startVipSignupActivity(context: Context) {
        context.startActivity(Intent(context, VipSignupActivity::class.java))
    }

    fun startChatPlayerInfoActivity(item: Player) {
        val intent =
            Intent(activity, ChatPlayerInfoActivity::class.java)
        // Only the player's pid is sent, not the Player object.
        intent.putExtra("PLAYER_EXTRA", item.pid)
        activity.startActivity(intent)
    }

    fun startGameActivity() {
        // Runs on a new Main-dispatcher scope that is not tied to the activity's lifecycle. The
        // call returns at once, and the start happens on the main thread about 100 ms later.
        CoroutineScope(Dispatchers.Main).launch {

            delay(100)

            val intent =
                Intent(activity, AbstractGameFactory.getInstance().gameActivityClass)
                    .apply {
                    // With CLEAR_TOP, if the game activity is already in the task, the activities
                    // above it are finished instead of a second copy being stacked.
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                }
            activity.startActivity(intent)
        }
    }

    fun startConfirmSignupActivity() {
        val intent =
            Intent(activity, ConfirmSignupActivity::class.java)
        activity.startActivity(intent)
    }

    fun startConfirmSignupActivity(context: Context) {
        context.startActivity(Intent(context, ConfirmSignupActivity::class.java))
    }

    fun startChatActivity(value: Int) {
        val intent = Intent(activity, ChatActivity::class.java)
        // The table id and the invites-button flag are always sent together. The two-argument
        // overload adds the players-only flag as well.
        intent.putExtra("intent_extra_table_id", value)
        intent.putExtra("intent_extra_allow_invites_button", true)
        activity.startActivity(intent)
    }

    fun startChatActivity(value: Int, playersOnly: Boolean) {
        val intent = Intent(activity, ChatActivity::class.java)
        intent.putExtra("intent_extra_table_id", value)
        intent.putExtra("intent_extra_allow_invites_button", true)
        // When this extra is left out, as in the single-argument overload, the receiver sees no
        // value for it.
        intent.putExtra("intent_extra_players_only", playersOnly)
        activity.startActivity(intent)
    }

    fun startPreferencesActivity() {
        // The application instance decides the preferences screen class, so this navigator names
        // no concrete class here.
        val intent =
            Intent(activity, BaseApplication.instance.preferencesActivityClass)
        activity.startActivity(intent)
    }

    fun startContactUsActivity() {
        val intent =
            Intent(activity, ContactUsActivity::class.java)
        activity.startActivity(intent)
    }

    fun startLadderHallActivity() {
        val intent =
            Intent(activity, LadderHallActivity::class.java)
        activity.startActivity(intent)
    }

    fun startTopicListActivity() {
        val intent =
            Intent(activity, TopicListActivity::class.java)
        activity.startActivity(intent)
    }

    fun startHelpActivity() {
        val intent = Intent(
            activity,
            BaseApplication.instance.helpActivityClass
        )

        // Mode FULL selects the full help page and any other mode selects the short one. The
        // chosen asset path is the extra's key, with true as its value, and the {lang} placeholder
        // is passed unchanged.
        if (Mode.getCurrentMode() === Mode.FULL) {
            intent.putExtra("file:///android_asset/help/{lang}/help.html", true)
        } else {
            intent.putExtra("file:///android_asset/help/{lang}/help-short.html", true)
        }

        activity.startActivity(intent)
    }

    fun startLoginActivity() {
        activity.startActivity(Intent(activity, LoginActivity::class.java))
    }

    /**
     * Both lists are sent as Serializable extras, so their elements must be serializable to
     * survive the transfer.
     */
    fun startPagerActivity(
        messages: java.util.ArrayList<PagerActivity.PagerMessage>,
        challenges: java.util.ArrayList<PagerActivity.Challenge>
    ) {
        val intent =
            Intent(activity, PagerActivity::class.java)
        intent.putExtra("messages", messages)
        intent.putExtra("challenges", challenges)
        activity.startActivity(intent)
    }

    fun startTournamentsListActivity(tournamentType: TournamentType?) {
        val intent =
            Intent(activity, TournamentsListActivity::class.java)
        if (tournamentType != null) {
            // Only the enum's ordinal is sent, so reordering TournamentType changes what the
            // receiver decodes. A null type adds no extra at all.
            intent.putExtra("INTENT_PARAM_TOURNAMENT_TYPE", tournamentType.ordinal)
        }
        activity.startActivity(intent)
    }

    fun startMainHallActivity(addFlag: Boolean) {
        val intent =
            Intent(activity, MainHallActivity::class.java)
        if (addFlag) {
            // With both flags, an existing MainHallActivity in the task is reused and the screens
            // above it are closed. Without them, a new instance is pushed on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        activity.startActivity(intent)
    }

    fun startSignupActivity() {

        // When notifyUserIfNoConnection returns true, registration is not started.
        if (InternetConnection.instant.notifyUserIfNoConnection((activity as Activity))) {
            return
        }

        val intent =
            Intent(activity, RegitrationActivity::class.java)
        activity.startActivity(intent)
    }

    fun startWebViewActivity(url: String) {
        val intent = Intent(activity, WebViewActivity::class.java)
        // As in startHelpActivity, the url itself becomes the extra's key, with true as its value.
        intent.putExtra(url, true)
        activity.startActivity(intent)
    }

    fun startChangeLoginActivity(host: String?, port: Int, socNetworkId: Int, token: String?, tokenSecret: String?) {
        val intent = Intent(activity, ChangeLoginActivity::class.java)
        intent.putExtra("host", host)
        intent.putExtra("port", port)
        // The avatar url is read from LoginActivity's static socAvatarUrl at call time, not taken
        // from the parameters.
        intent.putExtra("photo_url", LoginActivity.socAvatarUrl)
        intent.putExtra("soc_id", socNetworkId)
        intent.putExtra("token", token)
        intent.putExtra("secret", tokenSecret)
        activity.startActivity(intent)
    }

    fun startPromotionActivity(bonusExpiration: String?) {
        val intent = Intent(activity, PromotionActivity::class.java)
        // The expiration string is passed unchanged under "end_date". A null value is stored as
        // null.
        intent.putExtra("end_date", bonusExpiration)
        activity.startActivity(intent)
    }

    fun startTermsActivity(tableId: Int) {
        val intent = Intent(activity, TermsActivity::class.java)
        // The table id is passed under "table_id", a different key from the one the chat starters
        // use.
        intent.putExtra("table_id", tableId)
        activity.startActivity(intent)
    }

    fun startReferralActivity() {
        val intent = Intent(activity, ReferralActivity::class.java)
        activity.startActivity(intent)
    }

}
