/*
 * Logs a user in, either with login and password or session, or with a social or guest token, and
 * routes the app by the server's answer. launch runs requestAction off the main thread, then on
 * the main thread fills the shared HTTPClient singleton through createClient and getUserInfo. It
 * then either handles a ban or failure code, or walks checkPager, checkBonus, checkDisturb and
 * checkRegistrationComplete, which may end in onLoginComplete. Those checks fill fields such as
 * messages, challenges, hasBonus, host and port, which onLoginComplete and activateConnection read
 * later. So the order of the checks matters.
 */
package com.syvavex.base.authorization

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.text.TextUtils
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity

import com.syvavex.base.BaseActivity
import com.syvavex.base.BaseApplication
import com.syvavex.base.Game
import com.syvavex.base.Messenger
import com.syvavex.base.Mode
import com.syvavex.base.R
import com.syvavex.base.authorization.activities.ConfirmSignupActivity
import com.syvavex.base.authorization.activities.PagerActivity
import com.syvavex.base.data.network.TCPClient
import com.syvavex.base.data.preferences.LoginPreference
import com.syvavex.base.httpserver.ApiWrapper
import com.syvavex.base.httpserver.HTTPClient
import com.syvavex.base.httpserver.HTTPUserInfo
import com.syvavex.base.model.Player
import com.google.firebase.messaging.FirebaseMessaging
import com.zenberel.utils.Log
import com.zenberel.utils.MessageBox
import com.zenberel.utils.SafeProgressDialog
import com.zenberel.utils.UDID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Holds the state of one login attempt. messages and challenges are only ever appended to in this
 * class, and hasPagerMessages is only ever set to true.
 */
class LoginTask {

    /**
     * onLoginStarted is called before the request is sent. The other three callbacks report how
     * the attempt ended, and more than one of them can fire in a single launch.
     */
    interface OnLoginListener {
        fun onLoginStarted()
        fun onLoginComplete()
        fun onLoginCancelled()
        fun onLoginFailed()
    }

    companion object {
        const val PARAM_TOKEN = "token"
        const val PARAM_TOKEN_SECRET = "secret"
        const val PARAM_SOCIAL_ID = "soc_id"

        const val INTENT_PARAM_HOST = "host"
        const val INTENT_PARAM_PORT = "port"
        const val INTENT_PARAM_SESSION = "session"
        const val INTENT_PARAM_USER_NAME = "user"
        const val INTENT_PARAM_CLIENT_ID = "id"
        const val INTENT_PARAM_AVATAR_URL = "photo_url"
        /**
         * Action of the single sign-on broadcast built in sendBroadcast, which carries the user
         * and session as extras.
         */
        const val ACTION_SET_SESSION = "com.lirina.gamesuite.SET_SESSION"

        /**
         * Value of socNetworkId for which requestAction sends the token as "firebasetoken"
         * together with the uuid.
         */
        const val GUEST_ID = 2
    }

    /**
     * Read once, when the task is built. It may be null, so activateConnection calls it with safe
     * calls.
     */
    private val client: TCPClient? = BaseApplication.getInstance().connectManager.tcpClient
    private var hasBonus = false
    private var bonusExpiration: String? = null
    private var disturbMessage: String? = null
    private var hasDisturb = false
    internal var hasPagerMessages = false
    private var host: String? = null
    private var port = 0
    private var progressDialog: ProgressDialog? = null
    private var registrationComplete = false
    /**
     * Parsed from the "tries" field by setTries. Only the value -1 marks registration as complete.
     */
    private var tries = 0
    /**
     * Bound to the main dispatcher, so the dialog, listener and navigation calls inside launch run
     * on the UI thread.
     */
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main)


    /**
     * Read only by loginStarted at the start of launch, so setShowsProgressDialog has any effect
     * only when it is called before launch.
     */
    private var showProgressDialog = false

    internal val messages = ArrayList<PagerActivity.PagerMessage>()
    internal val challenges = ArrayList<PagerActivity.Challenge>()

    internal var context: Context? = null
    internal var listener: OnLoginListener? = null

    // login/password
    private var login: String? = null
    private var passwd: String? = null
    private var session: String? = null

    // external login
    private var socNetworkId = 0
    private var token: String? = null
    private var tokenSecret: String? = null
    private var uuid: String? = null

    /**
     * Leaves socNetworkId at 0, so requestAction takes the login and password branch.
     */
    constructor(context: AppCompatActivity, login: String?, password: String?, session: String?, listener: OnLoginListener?) {
        this.context = context
        this.login = login
        this.passwd = password
        this.session = session
        this.listener = listener
    }

    /**
     * socialNetworkId chooses the branch in requestAction: 1, GUEST_ID, 3 or 4. Any other value
     * sends only the common parameters.
     */
    constructor(context: Context, socialNetworkId: Int, token: String?, tokenSecret: String?, uuid: String?, listener: OnLoginListener?) {
        this.context = context
        this.socNetworkId = socialNetworkId
        this.token = token
        this.tokenSecret = tokenSecret
        this.uuid = uuid
        this.listener = listener
    }

    /**
     * callbackError is invoked only when the server answers with code 22 or 23 and the answer has
     * a "descr" field.
     */
    fun launch(callbackError: (() -> Unit)? = null) {
        scope.launch {
            loginStarted()

            // The network call runs on Dispatchers.Default. The coroutine resumes on the main
            // thread with the parsed map.
            val result = withContext(Dispatchers.Default) {
                requestAction()
            }
            // A null result means the request threw or returned nothing. That path ends with
            // onLoginFailed, from showConnectionProblemsDialog, followed by onLoginCancelled.
            if (result == null) {
                showConnectionProblemsDialog()
                hideProgressDialog()
                listener?.onLoginCancelled()
                return@launch
            }
            var code = 0
            if (result.get("code") != null) {
                code = Integer.valueOf(result.get("code"))
            }
            // Success needs a code that is zero or negative and a non-empty session. For example,
            // code "0" with session "a1" succeeds, while code "2" fails even when a session is
            // present.
            if (code <= 0 && result.containsKey("session") && result.get("session")?.isEmpty() != true) {
                val status: Long
                // status is a bit field tested in getUserInfo. When it is absent it is 0, so every
                // flag reads as false.
                status = if (result.get("status") != null) {
                    java.lang.Long.valueOf(result.get("status"))
                } else {
                    0L
                }

                // createClient has to run first, because getUserInfo reads httpClient.user, and
                // that value is only stored by setUser inside createClient.
                val httpClient = createClient(result)
                val info = getUserInfo(httpClient, result, status)

                // Push topics depend on the flags. A VIP money player gets "Tickets_Player", a VIP
                // without money gets "No_Tickets_Player", and a non-VIP gets only "All".
                if (info.isVip) {
                    if (info.isMoneyPlayer) {
                        BaseActivity.analyticsManager?.logEvent("player_is_tickets")
                        FirebaseMessaging.getInstance().subscribeToTopic("All")
                        FirebaseMessaging.getInstance().subscribeToTopic("Tickets_Player")
                        FirebaseMessaging.getInstance().unsubscribeFromTopic("No_Tickets_Player")
                    } else if (!info.isMoneyPlayer && info.isVip) {
                        BaseActivity.analyticsManager?.logEvent("player_is_vip")
                        FirebaseMessaging.getInstance().subscribeToTopic("All")
                        FirebaseMessaging.getInstance().subscribeToTopic("No_Tickets_Player")
                        FirebaseMessaging.getInstance().unsubscribeFromTopic("Tickets_Player")
                    }
                } else {
                    BaseActivity.analyticsManager?.logEvent("player_is_registered")
                    FirebaseMessaging.getInstance().subscribeToTopic("All")
                }

                // FULL mode is only ever set here. For other players the mode stays as
                // Mode.refreshMode left it during requestAction.
                if (info.isMoneyPlayer) {
                    Mode.setCurrentMode(Mode.FULL)
                }
                var banned = false

                if (result.get("stop") != null) {
                    // Only the exact string "1" bans the user. Any other value, or no value, lets
                    // login go on.
                    banned = result.get("stop") == "1"
                }

                // Pager messages are parsed before the ban check, so a banned user with messages
                // is shown the pager instead of the ban box.
                checkPager(result)

                if (banned) {
                    hideProgressDialog()

                    if (hasPagerMessages) {
                        (context as BaseActivity).navigator.startPagerActivity(messages, challenges)
                    } else {
                        MessageBox.show(R.string.error, R.string.LOGIN_BANNED)
                    }
                } else {
                    // checkBonus has to run before checkRegistrationComplete, because that call
                    // may reach onLoginComplete, which reads hasBonus.
                    checkBonus(result)
                    checkDisturb(result)
                    checkRegistrationComplete(result)
                }
            } else {
                hideProgressDialog()
                // Code 2 means the session expired, and code 75 offers an update using the
                // "google_play" value. Codes 22 and 23 mean an auth error. Other codes that carry
                // "descr" show a connection error, and codes without "descr" show nothing. Every
                // one of these still calls onLoginFailed.
                if (code == 2) {
                    MessageBox.show(R.string.error, R.string.login_session_expired)
                } else if (code == 75) {
                    showUpdateDialog(context, result["google_play"])
                } else if (result.containsKey("descr")) {
                    val message: String
                    if (code == 22 || code == 23) {
                        message = context!!.getString(R.string.login_error_auth)
                    } else {
                        message = context!!.getString(R.string.login_connection_error)
                    }
                    MessageBox.show(R.string.error, message)

                    if (code == 22 || code == 23) {
                        callbackError?.invoke()
                    }
                }
                listener?.onLoginFailed()
            }
            // Runs after every non-null result, whatever the branch did. So listeners get
            // onLoginCancelled even after onLoginComplete or onLoginFailed.
            hideProgressDialog()
            listener?.onLoginCancelled()
        }
    }

    /**
     * Fills the singleton's current user info. Each flag is status ANDed with a Player.Flag mask.
     * For example, when the VIP bit is set in status, isVip is true and setVIP(true) is passed on
     * to the client. The balance is null when "acct_value" is missing or is the text "null".
     */
    fun getUserInfo(httpClient: HTTPClient, result: Map<String, String>, status: Long): HTTPUserInfo {
        val userInfo = httpClient.currentUserInfo
        userInfo.accountBalance = if (!result.containsKey("acct_value") || result.get("acct_value") == "null") null else result.get("acct_value")?.toFloat()
        userInfo.userName = httpClient.user
        userInfo.badGuy = status and Player.Flag.BADGUY.value.toLong() > 0
        userInfo.bonusTickets = status and Player.Flag.PROMO.value.toLong() > 0
        userInfo.isVip = status and Player.Flag.VIP.value.toLong() > 0
        httpClient.setVIP(userInfo.isVip)
        userInfo.canSendLogs = status and Player.Flag.ANDRDEBUG.value.toLong() > 0
        userInfo.uid = result.get("user_id")
        userInfo.flags = status
        return userInfo
    }

    /**
     * Loads the HTTPClient singleton from the response. isGuestPlayer is true only for "1". For
     * "sign_needed", "0" gives setNeedsSignature(false), "1" gives true, and a missing key gives
     * false. Email and registration are reset to false here, and checkRegistrationComplete may set
     * them again later.
     */
    fun createClient(result: Map<String, String>): HTTPClient {
        val httpClient = HTTPClient.getInstance()

        httpClient.setSession(result.get("session"))
        httpClient.setUser(result.get("usr"))
        val isGuestPlayer = result.get("isGuestPlayer")
        httpClient.setGuestPlayer(
            isGuestPlayer != null && Integer.valueOf(isGuestPlayer) == 1)

        httpClient.setPassword(passwd)
        val userId = result["user_id"]
        // A missing "user_id" stores 0.
        httpClient.setUserId(userId?.toLong() ?: 0L)

        if(result.containsKey("sign_needed")){
            val signNeededInt = result["sign_needed"]?.toInt()
            val signNeeded = signNeededInt != null && signNeededInt == 0
            httpClient.setNeedsSignature(!signNeeded)
        } else {
            httpClient.setNeedsSignature(false)
        }

        httpClient.setEmailConfirmed(false)
        httpClient.setRegistrationComplete(false)

        return httpClient
    }

    private fun loginStarted() {
        if (showProgressDialog) {
            showProgressDialog()
        }
        listener?.onLoginStarted()
    }

    /**
     * Closes the progress dialog and reports onLoginFailed around the error dialog.
     */
    private fun showConnectionProblemsDialog() {
        hideProgressDialog()
        showConnectionProblemsDialog(context!!)
        listener?.onLoginFailed()
    }

    /**
     * Builds the login parameters and calls the "login" action. For a password login, a non-empty
     * password is sent and otherwise the stored session is sent as "sid".
     */
    private fun requestAction(): Map<String, String>? {
        val params = HashMap<String, String?>()
        when (socNetworkId) {
            0 -> {
                params.put("usr", login)
                if (!passwd.isNullOrEmpty()) {
                    params.put("password", passwd)
                } else {
                    params.put("sid", session)
                }
            }
            1 -> {
                params.put("twittertoken", token)
                params.put("twittersecret", tokenSecret)
            }
            GUEST_ID -> {
                params.put("firebasetoken", token)
                params.put("uuid", uuid)
            }
            3 -> params.put("googletokenid", token)
            4 -> params.put("fbtoken", token)
        }
        // Game id, app, language and device id are sent with every kind of login.
        val game = Game.getInstance()
        params.put("game_id", game.getGameId().toString())
        params.put("app", game.getAppIdentifier())
        params.put("lang", BaseApplication.getInstance().getString(R.string.locale))
        params.put("udid", UDID.id())

        var result: Map<String, String>? = null
        // Any exception is swallowed and turns into a null result, which launch shows as a
        // connection problem.
        try {
            Mode.refreshMode()
            result = ApiWrapper.requestAction("login", params)
        } catch (e: Exception) {
            if (Log.LOG_ENABLED) {
                Log.e("Failed to login")
                e.printStackTrace()
            }
        }

        return result
    }

    /**
     * Reads the "pager" JSON. Every message is kept, but only challenges related to the current
     * game are kept. Any parse exception ends the method, and it is logged only when
     * Log.LOG_ENABLED is set. Entries added before the error stay, but hasPagerMessages stays
     * false unless both arrays were read.
     */
    internal fun checkPager(result: Map<String, String>?) {
        try {
            val response = result?.get("pager")
            val jsonObject = JSONObject(response)
            // Parse messages
            var jsonArray = jsonObject.getJSONArray("messages")
            val messageCount = jsonArray.length()
            for (i in 0 until messageCount) {
                val message = PagerActivity.PagerMessage(jsonArray.getJSONObject(i))
                messages.add(message)
            }
            // Parse challenges
            jsonArray = jsonObject.getJSONArray("challenges")
            val challengeCount = jsonArray.length()
            for (i in 0 until challengeCount) {
                val challenge = PagerActivity.Challenge(jsonArray.getJSONObject(i))
                if (challenge.isRelatedToCurrentGame) {
                    challenges.add(challenge)
                }
            }
            if (challenges.size > 0 || messages.size > 0) {
                hasPagerMessages = true
            }
        } catch (e: Exception) {
            if (Log.LOG_ENABLED) {
                Log.e("Cannot parse pager messages")
                e.printStackTrace()
            }
        }
    }

    /**
     * A present but empty "bonus" stores the empty text and leaves hasBonus false. A null result
     * throws at the !! operator.
     */
    internal fun checkBonus(result: Map<String, String>?) {
        if (result!!.containsKey("bonus")) {
            bonusExpiration = result["bonus"]
            if (!TextUtils.isEmpty(bonusExpiration)) {
                hasBonus = true
            }
        }
    }

    /**
     * Follows the same rule as checkBonus: hasDisturb is only true for a non-empty "disturb"
     * value.
     */
    internal fun checkDisturb(result: Map<String, String>?) {
        if (result!!.containsKey("disturb")) {
            disturbMessage = result["disturb"]
            if (!TextUtils.isEmpty(disturbMessage)) {
                hasDisturb = true
            }
        }
    }

    /**
     * Host, port and tries are read first, because onLoginComplete connects using host and port.
     * tries == -1 completes at once. Otherwise the client's verification state decides the
     * outcome, and guests get through anyway. A user who is neither confirmed nor a guest gets the
     * confirmation dialog and onLoginFailed.
     */
    internal fun checkRegistrationComplete(result: Map<String, String>?) {
        setHost(result)
        setPort(result)
        setTries(result)

        registrationComplete = tries == -1

        val client = HTTPClient.getInstance()

        if (registrationComplete) {
            hideProgressDialog()
            client.setRegistrationComplete(registrationComplete)
            client.setEmailConfirmed(registrationComplete)
            onLoginComplete()
            listener?.onLoginComplete()
        } else {
            val emailConfirmed = result?.get("Mail_Verified")
            // A missing verification field is passed on as an empty string.
            client.setEmailConfirmed(emailConfirmed ?: "")

            val phoneConfirmed = result?.get("Phone_Verified")
            client.setPhoneConfirmed(phoneConfirmed ?: "")

            if (client.userConfirmed) {
                client.setRegistrationComplete(registrationComplete)
                onLoginComplete()
                listener?.onLoginComplete()
            } else {
                val isGuestPlayer = client.isGuestPlayer()
                if (isGuestPlayer) {
                    onLoginComplete()
                    listener?.onLoginComplete()
                } else {
                    showVerifiedEmailDialog(context)
                    listener?.onLoginFailed()
                }
            }
        }
    }

    /**
     * A missing "tries" gives 0, so the user is not complete. A value that is not a number keeps
     * the previous value and logs a warning.
     */
    private fun setTries(result: Map<String, String>?) {
        try {
            tries = if (result!!["tries"] == null) 0 else result["tries"]!!.toInt()
        } catch (e: NumberFormatException) {
            Log.w("No tries flag in login response")
        }

    }

    private fun setPort(result: Map<String, String>?) {
        // A non-zero test game port always wins over the server's port.
        val forcedPort = BaseApplication.getInstance().getTestGamePort()
        if (forcedPort != 0) {
            port = forcedPort
        } else {
            try {
                if (result!!["port"] != null) {
                    // When "port" is missing or not a number, the previous value is kept. That is
                    // 0 on a fresh task.
                    port = result["port"]!!.toInt()
                }
            } catch (e: NumberFormatException) {
                Log.w("No port in login response")
            }

        }
    }

    private fun setHost(result: Map<String, String>?) {
        // May be null when the response has no "host" field. It is passed unchanged to the TCP
        // client.
        host = result!!["host"]
    }

    /**
     * Sends the sign-on broadcast first and then connects. context must be a BaseActivity, because
     * the cast happens outside the try. If navigation throws, only an error box is shown, and the
     * pager and promotion screens still open after it.
     */
    private fun onLoginComplete() {
        Log.i("ON LOGIN COMPLETE")

        sendBroadcast()
        val navigator = (context as BaseActivity).navigator
        try {
            val client = HTTPClient.getInstance()
            val user = client.getUser()

            // A user name that starts with '*', such as "*abc", is sent to the change-login
            // screen. Other users go to the main hall only when the login preference marks a
            // social login.
            if (user.length > 0 && user[0] == '*') {
                activateConnection()
                navigator.startChangeLoginActivity(host, port, socNetworkId, token, tokenSecret)
            } else {
                activateConnection()
                if (LoginPreference.getInstance().isLoginWithSocial) {
                    navigator.startMainHallActivity(false)
                }
            }
        } catch (e: Exception) {
            MessageBox.show(R.string.error, R.string.login_connection_error)
        }

        if (hasPagerMessages) {
            navigator.startPagerActivity(messages, challenges)
        }

        if (hasBonus) {
            navigator.startPromotionActivity(bonusExpiration)
        }
    }

    private fun activateConnection() {
        // The host has to be set before connect, so that the TCP client dials the address from
        // this response.
        client?.setHost(host, port)
        client?.connect()
    }

    /**
     * Broadcasts the session with a permission argument, so only receivers holding that permission
     * get it. A failure is only logged.
     */
    private fun sendBroadcast() {
        try {
            val intent = Intent(ACTION_SET_SESSION)
            intent.putExtra("user", HTTPClient.getInstance().getUser())
            intent.putExtra("session", HTTPClient.getInstance().getSession())
            BaseApplication.getInstance().sendBroadcast(intent, "com.lirina.gamesuite.SINGLE_SIGN_ON")
        } catch (e: Exception) {
            Log.w("Cannot send single sign-on notification", e)
        }

    }

    /**
     * Does nothing when context is null. The positive button calls openMarket, and the neutral
     * button just closes the dialog.
     */
    internal fun showUpdateDialog(context: Context?, updateUrl: String?) {
        if (context == null) return
        val dialog = AlertDialog.Builder(context)
        dialog.setTitle(R.string.login_old_version_title)
        dialog.setMessage(R.string.login_old_version_message)
        dialog.setPositiveButton(R.string.login_old_version_ok) { dialog, which -> openMarket(context, updateUrl) }
        dialog.setNeutralButton(R.string.login_old_verison_cancel, null)
        dialog.show()
    }

    private fun isIntentAvailable(context: Context, intent: Intent): Boolean {
        val packageManager = context.packageManager
        // True when at least one activity can handle the intent with the default category.
        val list = packageManager.queryIntentActivities(intent,
            PackageManager.MATCH_DEFAULT_ONLY)
        return list.size > 0
    }

    /**
     * Launches Google-Play application there updateUrl, in case of
     * inability launches default browser.
     *
     * @param context a context
     * @param updateUrl google-play input formatted url
     */
    private fun openMarket(context: Context, updateUrl: String?) {
        val uri = Uri.parse(updateUrl)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        // The store link is opened only when some activity can handle it. Otherwise one of the
        // fixed web pages below is opened instead.
        if (isIntentAvailable(context, intent)) {
            intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK or
                        Intent.FLAG_ACTIVITY_NO_HISTORY)
            context.startActivity(intent)
        } else {
            if (System.getProperty("os.name").equals("qnx", ignoreCase = true)) { // if BB10
                val bbAppUrl = "http://appworld.blackberry.com/webstore/search/"
                // The app name is URL-encoded into the search path, and a trailing slash is added.
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(bbAppUrl + java.net.URLEncoder.encode(context.getString(R.string.app_name)) + "/")))
            } else {
                val andrMarketUrl = "https://portal.example/andr/mobile.shtml"
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(andrMarketUrl)))
            }
        }
    }

    /**
     * The dialog is queued through Messenger rather than shown directly. The Settings option opens
     * the wireless settings, or shows an error box when no activity handles that screen.
     */
    private fun showConnectionProblemsDialog(context: Context) {
        val builder = Messenger.MessageBuilder()
        builder.setTitle(context.getString(R.string.error))
        builder.setMessage(context.getString(R.string.login_connection_error))
        builder.addOption(context.getString(R.string.settings)) { dialog, _ ->
            dialog.dismiss()
            try {
                val intent = Intent(Settings.ACTION_WIRELESS_SETTINGS)
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                MessageBox.show(R.string.error, R.string.settings_error)
            }
        }
        builder.addOption(context.getString(R.string.cancel)) { dialog, id -> dialog?.dismiss() }
        Messenger.getInstance().postMessage(builder.create())
    }

    private fun showVerifiedEmailDialog(context: Context?) {
        // Does nothing when context is null. A BadTokenException on show, raised when the window
        // is no longer valid, is ignored.
        if (context == null) return

        val verifiedEmailDialog = AlertDialog.Builder(context).setTitle(
            R.string.confirm_requared_title)
            .setMessage(R.string.confirm_requared_message)
            .setPositiveButton(R.string.confirm) { dialog, which ->
                val intent = Intent(context, ConfirmSignupActivity::class.java)
                context.startActivity(intent)
                dialog.dismiss()
            }
            .setNegativeButton(R.string.cancel) { dialog, which -> dialog.dismiss() }
            .create()
        try {
            verifiedEmailDialog.show()
        } catch (e: WindowManager.BadTokenException) {
        }

    }

    /**
     * Only affects a launch that has not started yet.
     */
    fun setShowsProgressDialog() {
        showProgressDialog = true
    }

    private fun showProgressDialog() {
        // Throws if context is null, because context!! is used here.
        progressDialog = SafeProgressDialog.show(context!!,
            context!!.getString(R.string.wait),
            context!!.getString(R.string.loading))
    }

    /**
     * Several paths in launch call this more than once. Setting progressDialog to null in finally
     * makes the later calls skip dismiss, and errors from dismiss are ignored.
     */
    internal fun hideProgressDialog() {
        try {
            if (progressDialog != null) progressDialog!!.dismiss()
        } catch (e: Exception) {
            // do nothing
        } finally {
            progressDialog = null
        }
    }
}
