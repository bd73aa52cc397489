/*
 * Lets the user pick a login name, either a new one after social sign-in (with a downloaded
 * avatar) or an edit of an existing login passed in the intent. onCreate reads the extras first,
 * and the rest of setup depends on them. In the new-login flow, typing posts a shared runnable
 * that cancels any running check and launches checkNameTask in a Default-dispatcher scope. That
 * task hops to Main to read the field and update the note, and asks the presenter in between. The
 * presenter is built with this activity as its view, and the interface overrides show dialogs and
 * messages, start LoginTask or return a result. All coroutines live in one scope that onDestroy
 * cancels.
 */
package com.syvavex.base.authorization.activities

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.syvavex.base.BaseActivity
import com.syvavex.base.R
import com.syvavex.base.authorization.LoginTask
import com.syvavex.base.authorization.presenters.ChangeLoginNamePresenter
import com.syvavex.base.authorization.presenters.ChangeLoginNameViewIface
import com.syvavex.base.manageaccount.ChangeIconActivity
import com.syvavex.base.manageaccount.ManageAccountActivity
import com.syvavex.base.misc.extensions.getBitmapFromByteArray
import com.syvavex.base.misc.extensions.getBitmapFromUrl
import com.syvavex.base.misc.extensions.getByteArray
import com.zenberel.utils.InternetConnection
import com.zenberel.utils.MessageBox
import com.zenberel.utils.SafeProgressDialog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.coroutineContext

class ChangeLoginActivity : BaseActivity(), ChangeLoginNameViewIface {

    /**
     * Created while the activity is constructed, so it posts to that thread's looper, which is the
     * main thread for a normal launch.
     */
    private val handler = Handler()
    /**
     * One shared instance, so removeCallbacks in the text watcher can drop a post that has not run
     * yet before a new one is queued.
     */
    private val runnable = Runnable {
        // cancel any running name check before starting a new one
        activeCheckNameTask?.cancel()
        activeCheckNameTask = coroutineScope.launch { checkNameTask() }
    }

    private var progressBar: ProgressBar? = null
    /**
     * Filled by downloadAvatar, and stays null when there is no avatar URL or when an initial
     * login skips the download. On submit it is sent as bytes.
     */
    var socAvatarImg: Bitmap? = null
    private var socAvatarImgUrl: String? = null
    /**
     * Stays 0 when there is no avatar URL. onActivityResult replaces it with the icon picked in
     * ChangeIconActivity.
     */
    var standardAvatarId: Int = 0
    private var socNetworkId: Int = 0
    private var token: String? = null
    private var tokenSecret: String? = null
    private var host: String? = null
    private var port: Int = 0
    private var clientID: Int = 0
    private var changeIconBlock: LinearLayout? = null
    /**
     * Non-null means an existing login is being edited. It picks the note text, skips the avatar
     * download and live checking, and decides whether back is allowed.
     */
    var extraInitialLogin: String? = null

    /**
     * The supervisor keeps one failing child, such as a failed download, from cancelling the scope
     * and the later checks.
     */
    private val job = SupervisorJob()
    var coroutineScope = CoroutineScope(Dispatchers.Default + job)
    /**
     * Holds the latest name check, so the runnable can cancel it before starting another.
     */
    var activeCheckNameTask: Job? = null
    val presenter = ChangeLoginNamePresenter(this)
    override fun isAuthorizationRequires(): Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.change_login_layout)

        // Must run before the calls below, because they read socAvatarImgUrl and extraInitialLogin
        // from the extras.
        getDataFromBundle()

        progressBar = findViewById(R.id.newProgress)
        setTextLoginNote()
        setIconBlock()

        // For example, EXTRA_LOGIN "bob" only pre-fills the field with "bob", with no download and
        // no live check. Without the extra, the avatar is fetched and every edit triggers a check.
        if (extraInitialLogin == null) {
            coroutineScope.launch { downloadAvatar(socAvatarImgUrl) }
            setTextChangedListener()
        }
        else
            findViewById<EditText>(R.id.userName).setText(extraInitialLogin)

        setOnClickListener()
    }

    private fun setTextLoginNote() {
        if(extraInitialLogin != null) {
            val str = resources.getString(R.string.signup_note2)
            changeCheckLoginNoteText(str, Color.BLACK)
        } else {
            val str = resources.getString(R.string.signup_note1)
            changeCheckLoginNoteText(str, Color.BLACK)
        }
    }

    /**
     * The change-icon block is shown only when the social network gave an avatar URL. Otherwise
     * standardAvatarId is reset to 0.
     */
    private fun setIconBlock() {
        changeIconBlock = findViewById(R.id.changeIconBlock) as LinearLayout?
        if (socAvatarImgUrl != null)
            changeIconBlock?.visibility = View.VISIBLE
        else {
            changeIconBlock?.visibility = View.GONE
            standardAvatarId = 0
        }
    }

    private fun getDataFromBundle() {
        // With no extras, every field keeps its default of null or 0, so the screen runs the
        // new-login flow.
        val extras = intent?.extras ?: return
        clientID = extras.getInt(INTENT_PARAM_CLIENT_ID)
        host = extras.getString(INTENT_PARAM_HOST)
        port = extras.getInt(INTENT_PARAM_PORT)
        socNetworkId = extras.getInt(INTENT_PARAM_SOCIAL_ID)
        token = extras.getString(INTENT_PARAM_TOKEN)
        tokenSecret = extras.getString(INTENT_PARAM_TOKEN_SECRET)
        socAvatarImgUrl = extras.getString(INTENT_PARAM_AVATAR_URL)
        extraInitialLogin = extras.getString(INTENT_PARAM_EXTRA_LOGIN)
    }

    /**
     * Called from the Default scope, so the fetch stays off the main thread. Only the ImageView
     * update switches to Main. A null URL clears the image.
     */
    suspend fun downloadAvatar(url: String?) {
        socAvatarImg = if (url != null)
            url.getBitmapFromUrl()
        else
            null
        withContext(Dispatchers.Main) {
            setAvatarImage(socAvatarImg)
        }
    }

    private fun setOnClickListener() {
        findViewById<Button>(R.id.changeLoginSubmitButton).setOnClickListener {
            // The presenter call runs inside the Default-dispatcher scope. It gets the avatar id,
            // the typed name, the avatar bytes and the initial login in that order.
            coroutineScope.launch {
                presenter.submitButtonClick(
                        standardAvatarId,
                        findViewById<EditText>(R.id.userName)?.text.toString(),
                        socAvatarImg.getByteArray(1),
                        extraInitialLogin)
            }
        }
        findViewById<Button>(R.id.changeIconButton).setOnClickListener{
            changeFaceIconButtonClick()
        }
    }

    fun changeCheckLoginNoteText(text: String, color: Int) {
        findViewById<TextView>(R.id.checkLoginNote).text = text
        findViewById<TextView>(R.id.checkLoginNote).setTextColor(color)
    }

    private fun setTextChangedListener() {
        // Only added in the new-login flow.
        findViewById<EditText>(R.id.userName)?.addTextChangedListener(object : TextWatcher {
            var prevName = ""

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(editable: Editable) {
                // An empty field drops any pending check and restores the starting note in dark
                // gray.
                if (editable.length == 0) {
                    handler.removeCallbacks(runnable)
                    val str = resources.getString(R.string.signup_note1)
                    changeCheckLoginNoteText(str, Color.DKGRAY)
                }
                else if (editable.toString() != prevName) {
                    handler.removeCallbacks(runnable)
                    handler.post(runnable)
                }
                prevName = findViewById<TextView>(R.id.checkLoginNote).text.toString()
            }
        })
    }

    /**
     * lateinit: calling dismissWaitingDialog before showWaitingDialog throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var dialog : ProgressDialog
    override fun showWaitingDialog() {
        dialog = SafeProgressDialog.show(this, null, getString(R.string.wait))
    }

    override fun dismissWaitingDialog() {
        dialog.dismiss()
    }

    /**
     * Runs on the Default scope. It clears the note and reads the field on Main, queries the
     * presenter on Default, then shows the verdict on Main.
     */
    suspend fun checkNameTask() {
        var userNameText = ""
        withContext(Dispatchers.Main) {
            changeCheckLoginNoteText("", Color.BLACK)
            userNameText = findViewById<EditText>(R.id.userName).text.toString()
        }
        val server_answer = withContext(Dispatchers.Default) {
            presenter.requestActionCheckName(
                    userNameText,
                    getString(R.string.signup_note1_failed))
        }
        withContext(Dispatchers.Main) {
            // Code 0 means available, and the available template is formatted with the current
            // field text in green. Any other code falls to the else branch.
            val responseCode: Int = presenter.searchCode(server_answer)
            when (responseCode) {
                0 -> {
                    val str = getString(R.string.signup_note1_available)
                    changeCheckLoginNoteText( String.format(str, findViewById<EditText>(R.id.userName)?.text.toString()), Color.argb(255, 0, 128, 0) )
                }
                else -> {
                    // A descr mentioning "Name" shows the unavailable template with the name. Any
                    // other descr is shown as is, and an empty string when the key is missing, all
                    // in red.
                    val errorText = server_answer["descr"] ?: ""
                    if(errorText.contains("Name")) {
                        val str = getString(R.string.signup_note1_unavailable)
                        changeCheckLoginNoteText(String.format(str, findViewById<EditText>(R.id.userName)?.text.toString()), Color.RED)
                    }
                    else {
                        changeCheckLoginNoteText(errorText, Color.RED)
                    }
                }
            }
        }
        coroutineContext.cancelChildren()
    }

    override fun saveLogin(userName: String) {
        LoginActivity.saveLogin(userName)
    }

    private fun changeFaceIconButtonClick() {
            // The result comes back through onActivityResult under REQUEST_CODE_CHANGE_ICON, which
            // is 0.
            val intent = Intent(this@ChangeLoginActivity, ChangeIconActivity::class.java)
            intent.putExtra(INTENT_PARAM_FIRST_SELECT_ICON, true)
            startActivityForResult(intent, REQUEST_CODE_CHANGE_ICON)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Other request codes and non-OK results, such as the user backing out, are ignored.
        if (requestCode == REQUEST_CODE_CHANGE_ICON && resultCode == RESULT_OK) {
            val bytes = data?.getByteArrayExtra(INTENT_PARAM_AVATAR)
            var largeIcon: Bitmap? = null
            if (bytes != null)
                largeIcon = bytes.getBitmapFromByteArray()

            // A missing extra or null data falls back to 0.
            standardAvatarId = data?.getIntExtra(INTENT_PARAM_CURRENT_ICON, 0) ?: 0

            // The image is only replaced when the bytes decoded to a bitmap, so a missing avatar
            // extra keeps the current picture.
            if (largeIcon != null)
                findViewById<ImageView>(R.id.avatarImage).setImageBitmap(largeIcon)
        }
    }

    override fun showProgressBar() {
        progressBar?.visibility = View.VISIBLE
    }

    override fun launchLoginTask() {
        // Returns without logging in when the helper reports no connection.
        if (InternetConnection.instant.notifyUserIfNoConnection(this)) return
        LoginTask(
                this,
                socNetworkId,
                token,
                tokenSecret,
                null,
                object : LoginTask.OnLoginListener {
                    override fun onLoginStarted() {}

                    // On success the bar is hidden, the main hall starts and this screen finishes.
                    // On failure or cancel only the bar is hidden, so the user can try again.
                    override fun onLoginComplete() {
                        progressBar?.visibility = View.INVISIBLE
                        navigator.startMainHallActivity(true)
                        this@ChangeLoginActivity.finish()
                    }

                    override fun onLoginFailed() {
                        progressBar?.visibility = View.INVISIBLE
                    }

                    override fun onLoginCancelled() {
                        progressBar?.visibility = View.INVISIBLE
                    }
                }).launch()
    }

    override fun showMessageBox(code: Int) {
        // Codes 4 to 7 map to specific errors, and any other code shows the generic try-again
        // message.
        when (code) {
            4 -> MessageBox.show(this, R.string.error, R.string.change_login_error_once_per_7)
            5 -> MessageBox.show(this, R.string.error, R.string.change_login_error_restrictions)
            6 -> MessageBox.show(this, R.string.error, R.string.change_login_error_not_available)
            7 -> MessageBox.show(this, R.string.error, R.string.change_login_error_is_already_in_use)
            else -> MessageBox.show(this, R.string.error, R.string.try_again)
        }
    }

    private fun setAvatarImage(bitmap: Bitmap?) {
        findViewById<ImageView>(R.id.avatarImage).setImageBitmap(bitmap)
    }

    override fun onBackPressed() {
        // back is only allowed with an initial login that does not start with "*"
        if (extraInitialLogin != null && !extraInitialLogin!!.startsWith("*"))
            super.onBackPressed()
    }

    override fun setActivityResult() {
        // The returned intent carries EXTRA_ACTIVITY_REFRESH so the caller knows to refresh. The
        // activity then finishes.
        val intent = Intent(this@ChangeLoginActivity, ManageAccountActivity::class.java)
        intent.putExtra("EXTRA_ACTIVITY_REFRESH", true)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops any download, name check or submit still running, so none of them touch views
        // after destruction.
        coroutineScope.cancel()
    }

    /**
     * Intent keys shared with callers that start this screen, plus the request code used for the
     * icon picker.
     */
    companion object {
        const val INTENT_PARAM_PORT = "port"
        const val INTENT_PARAM_CLIENT_ID = "id"
        const val INTENT_PARAM_AVATAR = "avatar"
        const val INTENT_PARAM_HOST = "host"
        const val INTENT_PARAM_TOKEN = "token"
        const val INTENT_PARAM_SOCIAL_ID = "soc_id"
        const val INTENT_PARAM_TOKEN_SECRET = "secret"
        const val INTENT_PARAM_AVATAR_URL = "photo_url"
        const val INTENT_PARAM_EXTRA_LOGIN = "EXTRA_LOGIN"
        const val INTENT_PARAM_CURRENT_ICON = "currentIcon"
        const val INTENT_PARAM_FIRST_SELECT_ICON = "first_select_icon"
        const val REQUEST_CODE_CHANGE_ICON = 0
    }
}
