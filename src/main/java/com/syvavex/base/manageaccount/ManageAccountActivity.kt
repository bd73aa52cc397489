/*
 * Shows the signed-in user's account details and sends each edit to its own activity. onCreate
 * sets up the controls and calls refreshTask. refreshTask shows a progress dialog, requests the
 * "account" action off the main thread and hands a successful map to parseResult. parseResult
 * flattens the response into userInfo, fills the labels, loads the avatar and sets the verify
 * controls. The change handlers read userInfo to prefill their intents, so before the first
 * refresh succeeds they send null extras, and an edit screen returning RESULT_OK with
 * EXTRA_ACTIVITY_REFRESH set triggers another refresh.
 */
package com.syvavex.base.manageaccount

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.syvavex.base.BaseActivity
import com.syvavex.base.BaseApplication
import com.syvavex.base.Mode
import com.syvavex.base.R
import com.syvavex.base.authorization.activities.ChangeLoginActivity
import com.syvavex.base.authorization.activities.ConfirmSignupActivity
import com.syvavex.base.httpserver.ApiWrapper
import com.syvavex.base.model.Avatar
import com.syvavex.base.model.Player
import com.syvavex.base.purchaseTickets.TicketPurchase
import com.zenberel.utils.MessageBox
import com.zenberel.utils.SafeProgressDialog
import com.zenberel.utils.SharedHTTPClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONException
import org.json.JSONObject

/**
 * Activity for managing user account information.
 */
class ManageAccountActivity : BaseActivity() {
    /**
     * Request code used by every edit screen started for a result; onActivityResult reacts only to
     * this code.
     */
    val CHANGE_INFO = 0

    /**
     * Stores current user information.
     */
    var userInfo: MutableMap<String, String> = HashMap()

    /**
     * Created in onCreate and released in onDestroy; buyTickets does nothing while it is null.
     */
    var ticketPurchase: TicketPurchase? = null
    /**
     * Coroutines launched here start on the main thread, so refreshTask can touch views directly
     * and switches to Dispatchers.Default only for blocking work.
     */
    val scope = CoroutineScope(Dispatchers.Main)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.manage_account_layout)
        initControls()

        // launch on Dispatchers.Main posts its body instead of running it inline, so the request
        // starts after onCreate returns, once Avatar.initAvatars and TicketPurchase below are set
        // up.
        refreshTask()

        Avatar.initAvatars(this)

        ticketPurchase = TicketPurchase(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled screen, another request code or a missing or false refresh extra leaves the
        // shown data as it is.
        if ((requestCode == CHANGE_INFO) && (resultCode == RESULT_OK)) {
            if ((data != null) && (data.getBooleanExtra(EXTRA_ACTIVITY_REFRESH, false))) {
                refreshTask()
            }
        }
    }

    fun buyTickets() {
        this.logEvent("buy_tickets_click")
        this.logEvent("buy_tickets_manage_account")

        val tp = ticketPurchase
        if (tp != null) {
            tp.startBuyTickets()
        }
    }

    /**
     * Each lookup is nullable, so a layout without one of these views is skipped rather than
     * failing; in ONLY_FREE mode the whole paid section is removed from layout.
     */
    private fun initControls() {
        val button = findViewById<TextView?>(R.id.buyTicketsButton)
        if (button != null) {
            button.setOnClickListener { v -> buyTickets() }
        }

        val viewAindBalanceButton = findViewById<Button?>(R.id.viewAccButton)
        if (viewAindBalanceButton != null) {
            viewAindBalanceButton.setOnClickListener { v ->
                val intent = Intent(this, BalanceActivity::class.java)
                startActivity(intent)
            }
        }

        if (Mode.getCurrentMode() === Mode.ONLY_FREE) {
            val payedFeatures = findViewById<LinearLayout?>(R.id.payedFeatures)
            payedFeatures?.setVisibility(View.GONE)
        }
    }

    fun changeAvatar(v: View?) {
        val intent = Intent(this, ChangeIconActivity::class.java)

        // The server's avatar_id is 1-based, so "5" is sent as 4; a missing value makes parseInt
        // throw and the fallback 2 is kept.
        var avatarId = 2
        try {
            avatarId = Integer.parseInt(userInfo["avatar_id"]) - 1
        } catch (e: Exception) {
        }

        intent.putExtra("avatar_id", avatarId)
        startActivityForResult(intent, CHANGE_INFO)
    }

    fun changeLogin(v: View?) {
        val intent = Intent(this, ChangeLoginActivity::class.java)
        intent.putExtra(EXTRA_LOGIN, userInfo["login_name"])
        startActivityForResult(intent, CHANGE_INFO)
    }

    @Suppress("UNUSED_PARAMETER")
    fun changePassword(v: View?) {
        val intent = Intent(this, ChangePasswordActivity::class.java)
        intent.putExtra("noPass", userInfo["nopass"])
        startActivity(intent)
    }

    @Suppress("UNUSED_PARAMETER")
    fun changePhone(v: View?) {
    }

    /**
     * These keys exist only after parseResult has flattened the nested "real_name" object into
     * userInfo.
     */
    fun changeName(v: View?) {
        val intent = Intent(this, ChangeNameActivity::class.java)
        intent.putExtra(EXTRA_FIRSTNAME, userInfo["real_name_first_name"])
        intent.putExtra(EXTRA_LASTNAME, userInfo["real_name_last_name"])
        startActivityForResult(intent, CHANGE_INFO)
    }

    fun changeEmail(v: View?) {
        val intent = Intent(this, ChangeEmailActivity::class.java)
        intent.putExtra(EXTRA_EMAIL, userInfo["email"])
        startActivityForResult(intent, CHANGE_INFO)
    }

    @Suppress("UNUSED_PARAMETER")
    fun verifyEmail(v: View?) {
        val intent = Intent(this, ConfirmSignupActivity::class.java)
        intent.putExtra("noPass", userInfo["nopass"])
        startActivityForResult(intent, CHANGE_INFO)
    }


    /**
     * Any exception from the request becomes null and shows the retry message; the dialog is
     * dismissed after both branches.
     */
    private fun refreshTask() {
        scope.launch {
            val mDialog: ProgressDialog = SafeProgressDialog.show(
                this@ManageAccountActivity,
                this@ManageAccountActivity.getString(R.string.loading),
                this@ManageAccountActivity.getString(R.string.wait)
            )

            val result = withContext(Dispatchers.Default) {
                try {
                    ApiWrapper.requestAction("account", null)
                } catch (e: Exception) {
                    null
                }
            }

            if (result != null) parseResult(result) else MessageBox.show(
                this@ManageAccountActivity,
                R.string.error,
                R.string.try_again
            )
            mDialog.dismiss()
        }
    }

    /**
     * Success only when "code" is present and parses to 0; for example "3" skips all view updates
     * and shows the server's "descr" text.
     */
    suspend fun parseResult(result: MutableMap<String, String>) {
        if ((result["code"] != null) && (result["code"]!!.toInt() == 0)) {
            val tvLogin = findViewById<TextView?>(R.id.loginLabel)
            if (tvLogin != null) {
                tvLogin.text = result["login_name"]
            }
            // The literal string "null" marks an absent email; it is replaced by "" in result
            // itself, so the copy loop below also stores "".
            if (result["email"] != "null") {
                val tvEmail = findViewById<TextView?>(R.id.emailLabel)
                if (tvEmail != null) {
                    tvEmail.text = result["email"]
                }
            } else {
                result["email"] = ""
                val tvEmail = findViewById<TextView?>(R.id.emailLabel)
                if (tvEmail != null) {
                    tvEmail.text = result["email"]
                }
            }

            // Plain keys are copied, with "null" turned into "". The four listed keys hold JSON
            // object text whose fields are stored as key_field, so real_name {"first_name":"Ann"}
            // becomes real_name_first_name = "Ann". Text that fails to parse adds nothing for that
            // key. userInfo is never cleared, so entries from an earlier refresh stay unless
            // overwritten.
            for (key in result.keys) {
                if ((key != "address") && (key != "real_name") && (key != "question") && (key != "avatar")) {
                    if (result[key] != "null") {
                        userInfo.put(key, result.getValue(key))
                    } else {
                        userInfo.put(key, "")
                    }
                } else {
                    try {
                        val new_obj = JSONObject(result.getValue(key))
                        val keys = new_obj.keys()
                        while (keys.hasNext()) {
                            val element = keys.next()
                            if (new_obj.getString(element) != "null") {
                                userInfo.put(key + "_" + element, new_obj.getString(element))
                            } else {
                                userInfo.put(key + "_" + element, "")
                            }
                        }
                    } catch (e: JSONException) {
                    }
                }
            }
            // An absent first or last name is shown as the text "null", since both the toString
            // call and string concatenation render a missing value that way.
            val linearLayout = findViewById<TextView?>(R.id.nameLabel)
            if (linearLayout != null) {
                linearLayout.text = userInfo["real_name_first_name"].toString() + " " + userInfo["real_name_last_name"]
            }

            // The server's avatar_id is 1-based; subtracting 1 gives the local index, so "5"
            // becomes 4. A missing or non-numeric avatar_id falls back to 2, as in changeAvatar.
            val avatarId = userInfo["avatar_id"]?.toIntOrNull()?.minus(1) ?: 2

            // The avatar is loaded off the main thread, and the view update resumes on Main. An id
            // outside the stock ones is the uploaded picture, fetched from GET_AVATAR_URL.
            var avatar = withContext(Dispatchers.Default) {
                Avatar.getAvatar(Player.AvatarSize.MEDIUM, avatarId) ?: SharedHTTPClient.downloadBitmap(GET_AVATAR_URL + userInfo["user_id"])
            }
            val icon = findViewById<ImageView?>(R.id.userIcon)
            if (icon != null) {
                icon.setImageBitmap(avatar)
            }
            // Only when a bitmap was obtained is the connected player updated. An index from 1 to
            // 31 is stored as a stock avatar, so "5" becomes setStandartAvatar(4). Index 0, which
            // is server id "1", and any larger index pass the bitmap instead.
            if (avatar != null) {
                val current = if (connectManager.tcpClient?.dataProvider != null
                ) connectManager.tcpClient!!.dataProvider!!.currentPlayer
                else null
                if (current != null) {
                    if ((1 <= avatarId && 31 >= avatarId)) {
                        current.setStandartAvatar(avatarId)
                    } else {
                        current.setAvatar(Player.AvatarSize.MEDIUM, avatar)
                    }
                }
            }

            // Three cases: unverified shows the current email in verifyLabel and keeps the button;
            // verified with no pending address hides both; otherwise verifyLabel shows email_new.
            // containsKey is true even when email_new arrived as "null" and was stored as "".
            if (userInfo["email_verified"] == "N") {
                val verifyButton = findViewById<TextView?>(R.id.verifyLabel)
                verifyButton?.setText(userInfo["email"])
            } else if (!userInfo.containsKey("email_new")) {
                val verifyButton = findViewById<TextView?>(R.id.verifyButton)
                if (verifyButton != null) {
                    verifyButton.setVisibility(View.GONE)
                }
                val verifyLabel = findViewById<TextView?>(R.id.verifyLabel)
                if (verifyLabel != null) {
                    verifyLabel.setVisibility(View.GONE)
                }
            } else {
                val verifyLabel = findViewById<TextView?>(R.id.verifyLabel)
                if (verifyLabel != null) {
                    verifyLabel.setText(userInfo["email_new"])
                }
            }
        } else {
            // "descr" may be missing from the map, in which case a null text is passed to the
            // message box.
            MessageBox.show(this, R.string.error, result["descr"])
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the billing connection that TicketPurchase holds, if one was created.
        ticketPurchase?.closeBillingConnection()
    }

    /**
     * Tells BaseActivity that this screen needs a signed-in user.
     */
    override fun isAuthorizationRequires(): Boolean = true

    companion object {
        /**
         * The user's id is appended directly after "uid=" when the uploaded avatar is downloaded
         * in parseResult.
         */
        const val GET_AVATAR_URL: String = "https://www.avatars.example/cgi-bin/get_avatar.plx?size=6&uid="

        const val EXTRA_LOGIN: String = "EXTRA_LOGIN"
        const val EXTRA_CONFIRM_NEW_PASSWD: String = "EXTRA_CONFIRM_NEW_PASSWD"
        const val EXTRA_FIRSTNAME: String = "EXTRA_FIRSTNAME"
        const val EXTRA_LASTNAME: String = "EXTRA_LASTNAME"
        const val EXTRA_ADDRESS: String = "EXTRA_ADDRESS"
        const val EXTRA_CITY: String = "EXTRA_CITY"
        const val EXTRA_STATE: String = "EXTRA_STATE"
        const val EXTRA_POSTAL_CODE: String = "EXTRA_POSTAL_CODE"
        const val EXTRA_EMAIL: String = "EXTRA_EMAIL"
        const val EXTRA_QUESTION: String = "EXTRA_QUESTION"
        const val EXTRA_ANSWER: String = "EXTRA_ANSWER"
        const val EXTRA_OLD_PASSWD: String = "EXTRA_OLD_PASSWD"
        const val EXTRA_NEW_PASSWD: String = "EXTRA_NEW_PASSWD"
        const val EXTRA_COUNTRY: String = "EXTRA_COUNTRY"
        const val EXTRA_PROVINCE: String = "EXTRA_PROVINCE"
        /**
         * Boolean result extra that an edit screen sets to true to make this screen reload the
         * account.
         */
        const val EXTRA_ACTIVITY_REFRESH: String = "EXTRA_ACTIVITY_REFRESH"

        @JvmField
        var secretQuestionsList: Array<String>
        @JvmField
        var secretQuestionIndexes = intArrayOf(1, 3, 2, 5, 4)

        /**
         * Runs once when the class is initialized, so BaseApplication.instance must already be set
         * by then.
         */
        init {
            secretQuestionsList =
                BaseApplication.instance.resources.getStringArray(R.array.secret_questions)
        }
    }
}
