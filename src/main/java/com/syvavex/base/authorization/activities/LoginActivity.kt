/*
 * Runs the sign-in screen and starts one of four login paths: typed name and password, a social
 * account through SocialAuthActivity or Google sign-in, an anonymous Firebase guest, or a stored
 * password unlocked by biometrics. Every path goes through LoginTask. Each success leads to the
 * main hall activity, except the social path, which only finishes this screen. Remote config flags
 * decide whether a forced in-app update is checked and whether fingerprint login is offered.
 * showProgressIndicator and hideProgressIndicator are shared by all paths: they show or hide the
 * progress dialog and disable or re-enable the guest button. The error markers on the two edit
 * fields are tracked in keyWrongButton so they survive a state restore.
 */
package com.syvavex.base.authorization.activities

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.IntentSender
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.View.OnClickListener
import android.view.View.OnFocusChangeListener
import android.view.View.OnKeyListener
import android.view.View.OnTouchListener
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.core.os.CancellationSignal

import com.syvavex.base.BaseActivity
import com.syvavex.base.BaseApplication
import com.syvavex.base.R
import com.syvavex.base.SocialAuthActivity
import com.syvavex.base.authorization.LoginTask
import com.syvavex.base.authorization.LoginTask.OnLoginListener
import com.syvavex.base.authorization.TestUser
import com.syvavex.base.data.preferences.LoginPreference
import com.syvavex.base.data.preferences.SettingPreferences
import com.syvavex.base.data.preferences.UserPreference
import com.syvavex.base.domain.helpers.BiometricHelper
import com.syvavex.base.httpserver.HTTPClient
import com.syvavex.base.ui.component.GoogleSingInComponent
import com.syvavex.base.ui.dialogs.DialogHelper
import com.syvavex.base.utils.cryptore.CryptoHelper
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuth.AuthStateListener
import com.google.firebase.auth.GetTokenResult
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.PendingDynamicLinkData
import com.zenberel.utils.InternetConnection
import com.zenberel.utils.Log
import com.zenberel.utils.MessageBox

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.roundToInt

/**
 * Registered as the click listener for the three social buttons, which all reach onClick. Every
 * other control gets its own anonymous listener in setOnClickListener.
 */
class LoginActivity : BaseActivity(), OnClickListener {
    /**
     * Created only in setUpdateInfoTask when the forced_update flag is true. inAppUpdated is
     * reached only under the same flag, so the property is set whenever it is read.
     */
    private lateinit var appUpdateManager: AppUpdateManager
    /**
     * This property and firebaseAuth are set on the first guest tap. Code that removes the
     * listener checks isInitialized first, because a user who never taps guest leaves both unset.
     */
    internal lateinit var authListener: AuthStateListener
    /**
     * Zero means the blink has not started. The first run of blinkRunnable stores the wall-clock
     * start, and every later frame measures elapsed time from it.
     */
    private var blinkAnimationStart: Long = 0
    private var dialogHelper: DialogHelper? = null
    internal lateinit var firebaseAuth: FirebaseAuth
    private var googleComponent: GoogleSingInComponent? = null
    /**
     * Holds the last value passed to setWrongButton and is written into the saved-state bundle
     * under KEY_WRONG_BUTTON.
     */
    private var keyWrongButton = false
    private val mainLoopHandler = Handler(Looper.getMainLooper())
    /**
     * Starts as true, but onCreate replaces it from remote config before onResume reads it.
     */
    private var forceUpdated = true
    private var fingerprintFunctionality = true
    /**
     * Only startMainHallWhenBiometricOnFirstAuthCancelled touches it, by cancelling it.
     */
    private var cancellationSignal = CancellationSignal()
    /**
     * One pass from normal to highlight colour takes 600 ms. A full pass there and back takes 1200
     * ms.
     */
    private val ANIMATION_CYCLE_DURATION: Long = 600
    /**
     * Replaced in initControls with the login button's current text colour, or 0 if that button is
     * not found. onResume and the blink both use it as the resting colour.
     */
    private var COLOR_NORMAL = Color.WHITE
    private val COLOR_HIGHLIGHT = Color.RED
    /**
     * This helper and cryptoHelper are built with the activity at construction time, before
     * onCreate runs.
     */
    internal val biometricHelper = BiometricHelper(this)
    internal val cryptoHelper = CryptoHelper(this)

    /**
     * Makes the new-player button's text pulse between COLOR_NORMAL and COLOR_HIGHLIGHT by mixing
     * each ARGB channel linearly. For example, 900 ms after the start, inCycleTime is 300 and the
     * cycle index is 1, which is odd, so the pass runs backwards. Progress is then 1 - 300/600 =
     * 0.5, which gives each channel halfway between the two colours.
     */
    private val blinkRunnable: Runnable = object : Runnable {
        override fun run() {
            if (blinkAnimationStart == 0L) {
                blinkAnimationStart = System.currentTimeMillis()
            }
            val time = System.currentTimeMillis() - blinkAnimationStart
            val inCycleTime = time % ANIMATION_CYCLE_DURATION
            // Odd-numbered 600 ms cycles run from highlight back to normal, so the colour moves
            // back and forth instead of jumping.
            val isReversed = time / ANIMATION_CYCLE_DURATION % 2 == 1L
            val progress = (if (isReversed) 1 - inCycleTime.toFloat() / ANIMATION_CYCLE_DURATION else inCycleTime.toFloat() / ANIMATION_CYCLE_DURATION)
            val a = clamp(Color.alpha(COLOR_NORMAL) * (1 - progress) + Color.alpha(COLOR_HIGHLIGHT) * progress)
            val r = clamp(Color.red(COLOR_NORMAL) * (1 - progress) + Color.red(COLOR_HIGHLIGHT) * progress)
            val g = clamp(Color.green(COLOR_NORMAL) * (1 - progress) + Color.green(COLOR_HIGHLIGHT) * progress)
            val b = clamp(Color.blue(COLOR_NORMAL) * (1 - progress) + Color.blue(COLOR_HIGHLIGHT) * progress)
            // The button is looked up again on each frame. If the layout has no such button, the
            // frame does nothing but still reposts itself.
            val v = findViewById<View>(R.id.newPlayerButton) as Button?
            v?.setTextColor(Color.argb(a, r, g, b))
            // Reposts itself every 10 ms with no end condition. Only removeCallbacks in onPause
            // stops it.
            mainLoopHandler.postDelayed(this, 10)
        }
    }

    /**
     * checkIsGameActive runs before super.onCreate and before any layout is set. If it starts the
     * main hall, finish only schedules the close, so the rest of onCreate still runs.
     * setUpdateInfoTask must run here because onResume relies on the forceUpdated and
     * appUpdateManager values it sets.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        checkIsGameActive()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.login_layout)
        initGoogleComponent()
        initControls()
        setUpdateInfoTask()
        getDeepLinksFirebase()
    }

    /**
     * Stores whether the red error markers are shown, so a rotation or process restore can show
     * them again.
     */
    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        super.onSaveInstanceState(savedInstanceState)
        savedInstanceState.putBoolean(KEY_WRONG_BUTTON, keyWrongButton)
    }

    /**
     * Runs after onCreate, so the views already exist. It can only turn the markers on. A false or
     * missing value leaves the freshly built layout without markers.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)
        if (savedInstanceState != null) {
            val needWrongButton = savedInstanceState.getBoolean(KEY_WRONG_BUTTON)
            if (needWrongButton) {
                setVisibleWrongButton(true)
            }
        }
    }

    /**
     * These base-class reconnection hooks do nothing on this screen.
     */
    override fun switchToLogin() {}
    override fun hideReconnectionDialog() {}
    override fun launchReconnection() {}



    /**
     * The order matters. setTextLoginAndPasswd empties both fields before
     * setTextLoginFromPreference refills the name. The normal text colour is captured before
     * onResume or the blink use it. setImgFingerprintOptions may open the biometric prompt at
     * once, so it runs after all listeners are in place.
     */
    private fun initControls() {
        dialogHelper = DialogHelper(this)
        setLogoType()
        setTextLoginAndPasswd()
        setOnClickListener()
        setOnFocusListener()
        val v = findViewById<View>(R.id.loginButton) as Button?
        COLOR_NORMAL = v?.currentTextColor ?: 0
        setTextLoginFromPreference()
        setImgFingerprintOptions()
        setGuestButton()
        setOnKeyListener()
        getBanner()
        checkNeedShowTestMark()
        showDisconnectInfoAlertDialog()
    }

    /**
     * Any focus change on either field, whether gained or lost, hides the error markers on both
     * fields.
     */
    private fun setOnFocusListener() {
        val loginEditText = findViewById<EditText>(R.id.loginEdit)
        loginEditText.onFocusChangeListener = object : OnFocusChangeListener {
            override fun onFocusChange(v: View, hasFocus: Boolean) {
                setVisibleWrongButton(false)
            }
        }
        val passwdEditText = findViewById<EditText>(R.id.passwdEdit)
        passwdEditText.onFocusChangeListener = object : OnFocusChangeListener {
            override fun onFocusChange(v: View, hasFocus: Boolean) {
                setVisibleWrongButton(false)
            }
        }
    }

    /**
     * Reads a pending Firebase dynamic link from the launch intent and keeps its "pal" query value
     * as the recommender name. The value is only stored when no name is saved yet, so the first
     * link that carries one wins. A failed lookup is only logged.
     */
    private fun getDeepLinksFirebase() {
        val mFirebaseDynamicLinks = FirebaseDynamicLinks.getInstance()
        mFirebaseDynamicLinks.getDynamicLink(intent)
                .addOnSuccessListener(this,  object : OnSuccessListener<PendingDynamicLinkData> {
                    override fun onSuccess(pendingDynamicLinkData: PendingDynamicLinkData?) {
                        var deepLink: Uri? = null
                        if (pendingDynamicLinkData != null) {
                            deepLink = pendingDynamicLinkData.link
                        }
                        if (deepLink != null) {
                            var recommenderName = deepLink.getQueryParameter("pal")
                            // A link without "pal" becomes an empty string, which the check below
                            // then ignores.
                            if(recommenderName==null)
                                recommenderName = ""
                            // For example, a stored name that is empty and a link carrying pal=abc
                            // store "abc". A later link with pal=xyz changes nothing.
                            if (UserPreference.getInstance().recommenderName.isEmpty() && recommenderName.isNotEmpty()) {
                                UserPreference.getInstance().recommenderName = recommenderName
                            }
                        }
                    }
                })
                .addOnFailureListener(this, object : OnFailureListener {
                    override fun onFailure(e: Exception) {
                        Log.d("DeepLinksFirebase", "failed getDinamicLink")
                    }
                })
    }

    /**
     * The guest button is hidden once the stored guest game count reaches 5, or after any
     * successful login. Otherwise it keeps the visibility the layout gives it.
     */
    private fun setGuestButton() {
        if (UserPreference.getInstance().guestGameCount >= 5 || UserPreference.getInstance().successfulAuth) {
            val guestButton = findViewById<Button>(R.id.guestButton)
            guestButton.visibility = View.GONE
        }
    }

    /**
     * The debug mark is shown only in debug builds. Release builds keep the layout's own
     * visibility.
     */
    private fun checkNeedShowTestMark() {
        val isDebugBuild = BaseApplication.getInstance().isDebugBuild
        if (isDebugBuild) {
            val testMark = findViewById<TextView>(R.id.testMark)
            testMark.visibility = View.VISIBLE
        }
    }

    private fun initGoogleComponent() {
        googleComponent = GoogleSingInComponent(this)
        if (googleComponent != null) {
            googleComponent!!.buildGoogleSignInClient()
        }
    }

    /**
     * Prefills the saved user name. A null preference is treated as empty. A non-empty name also
     * ticks the remember box, so logging in again keeps the name stored.
     */
    private fun setTextLoginFromPreference() {
        val login = UserPreference.getInstance().userName ?: ""
        val userNameView = findViewById<EditText>(R.id.loginEdit)
        userNameView.setText(login)
        if (login != "") {
            val remCheckBox = findViewById<View>(R.id.rememberCheckbox) as CheckBox?
            remCheckBox?.isChecked = true
        }
    }

    /**
     * Empties both fields so that nothing the system restored into them stays before the saved
     * name is applied.
     */
    private fun setTextLoginAndPasswd() {
        findViewById<EditText>(R.id.passwdEdit).setText("")
        findViewById<EditText>(R.id.loginEdit).setText("")
    }

    /**
     * The portrait logo comes from the application's configured drawable. The landscape logo is
     * fixed. Either view may be absent.
     */
    private fun setLogoType() {
        val login_logo = findViewById<View>(R.id.logo) as ImageView?
        login_logo?.setImageResource(BaseApplication.getInstance().loginLogoDrawable)
        val login_logo_land = findViewById<View>(R.id.logo_land) as ImageView?
        login_logo_land?.setImageResource(R.drawable.ic_launcher_land)
    }

    /**
     * Skips this screen when the connection manager reports an active game and HTTPClient already
     * holds both a non-empty session and a non-empty user.
     */
    private fun checkIsGameActive() {
        if (connectManager.isGameActive) {
            if (!TextUtils.isEmpty(HTTPClient.getInstance().session)) {
                if (!TextUtils.isEmpty(HTTPClient.getInstance().user)) {
                    startMainHallActivity()
                }
            }
        }
    }

    /**
     * When remote config forces updates, asks Play for update info and starts the immediate,
     * full-screen update flow only if an update is available and that type is allowed. The result
     * returns to onActivityResult with APP_UPDATE, where a cancel closes this screen.
     */
    private fun setUpdateInfoTask() {
        forceUpdated = firebaseRemoteConfig.getBoolean("forced_update")
        if (forceUpdated) {
            appUpdateManager = AppUpdateManagerFactory.create(this@LoginActivity)
            val appUpdateInfoTask = appUpdateManager.appUpdateInfo
            appUpdateInfoTask.addOnSuccessListener { result ->
                if (result.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && result.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                    try {
                        appUpdateManager.startUpdateFlowForResult(result,
                                AppUpdateType.IMMEDIATE,
                                this@LoginActivity, APP_UPDATE)
                    } catch (e: IntentSender.SendIntentException) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * Shows a lost-connection alert when the launching intent carries the
     * is_needed_to_show_disconnect_info flag set to true. The dialog's only button simply closes
     * it.
     */
    private fun showDisconnectInfoAlertDialog() {
        val intent = intent
        if (intent.hasExtra("is_needed_to_show_disconnect_info") &&
                intent.getBooleanExtra("is_needed_to_show_disconnect_info", false)) {
            AlertDialog.Builder(this).setTitle(R.string.error)
                    .setMessage(R.string.lost_connection)
                    .setNegativeButton(R.string.ok, null)
                    .create()
                    .show()
        }
    }

    /**
     * Only acts when the remote flag is on. If the user enabled fingerprint login, it shows the
     * icon and opens the biometric prompt at once, passing false. onLoginComplete passes true when
     * asking for first-time enrolment. When the remote flag is off, the icon keeps its layout
     * visibility.
     */
    private fun setImgFingerprintOptions() {
        val isFingerprint = SettingPreferences.getInstance().useFingerprint
        fingerprintFunctionality = firebaseRemoteConfig.getBoolean("fingerprint_functionality")
        if (fingerprintFunctionality) {
            if (isFingerprint) {
                val img = findViewById<ImageView>(R.id.imgFingerprintLogin)
                img.visibility = View.VISIBLE
                biometricHelper.showDialog(false)
            } else {
                val img = findViewById<ImageView>(R.id.imgFingerprintLogin)
                img.visibility = View.GONE
            }
        }
    }



    override fun isAuthorizationRequires(): Boolean {
        return false
    }

    /**
     * The scroll view's touch listener returns true, so it consumes every touch and the user
     * cannot scroll it by hand.
     */
    private fun setOnClickListener() {
        val scrollView = findViewById<View>(R.id.scrollView) as ScrollView?
        if (scrollView != null) {
            scrollView.setOnTouchListener(object : OnTouchListener {
                override fun onTouch(v: View, event: MotionEvent): Boolean {
                    return true
                }
            })
        }
        findViewById<Button>(R.id.helpButton).setOnClickListener(object : OnClickListener {
            override fun onClick(v: View) {
                showHelp()
            }
        })
        val forgotButton = findViewById<View>(R.id.forgotPasswordButton)
        forgotButton?.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View) {
                recoverPassword()
            }
        })
        // Each social button is optional. Absent ones are skipped, and present ones all route to
        // this activity's onClick.
        var b = findViewById<View>(R.id.auth_with_fb) as ImageButton?
        if (b != null) {
            b.setOnClickListener(this)
        }
        b = findViewById<View>(R.id.auth_with_tw) as ImageButton?
        if (b != null) {
            b.setOnClickListener(this)
        }
        b = findViewById<View>(R.id.auth_with_gplus) as ImageButton?
        if (b != null) {
            b.setOnClickListener(this)
        }
        // Moving focus to the hidden empty field makes the name or password field lose focus.
        // Their focus listeners then clear old error markers before the new attempt.
        findViewById<Button>(R.id.loginButton).setOnClickListener(object : OnClickListener {
            override fun onClick(v: View) {
                findViewById<EditText>(R.id.emptyEditText).requestFocus()
                login()
            }
        })
        findViewById<Button>(R.id.newPlayerButton).setOnClickListener(object : OnClickListener {
            override fun onClick(v: View) {
                navigator.startSignupActivity()
            }
        })
        (findViewById<View>(R.id.guestButton) as Button?)?.setOnClickListener(object : OnClickListener {
                    // Guest flow: stop if offline, show progress (which also disables this button
                    // against repeat taps), then sign in anonymously through Firebase.
                    override fun onClick(v: View) {
                        val noConnection = InternetConnection.getInstant().notifyUserIfNoConnection(this@LoginActivity)
                        if (noConnection)
                            return
                        showProgressIndicator()
                        launchCreateGuestPlayer()
                    }
                })
    }

    /**
     * Removes any listener left by an earlier tap, so listeners do not pile up. Firebase calls an
     * AuthStateListener once when it is added and again on each auth change, and signInAnonymously
     * itself changes the state, so the listener can fire more than once. The per-tap
     * alreadyExecuted flag makes sure a successful sign-in leads to getRefreshToken only once.
     */
    private fun launchCreateGuestPlayer() {
        val alreadyExecuted = AtomicBoolean(false)
        if (::authListener.isInitialized && ::firebaseAuth.isInitialized) {
            firebaseAuth.removeAuthStateListener(authListener)
        }
        firebaseAuth = FirebaseAuth.getInstance()
        authListener = AuthStateListener {
            firebaseAuth.signInAnonymously()
                    .addOnCompleteListener(object : OnCompleteListener<AuthResult?> {
                        override fun onComplete(task: Task<AuthResult?>) {
                            if (task.isSuccessful) {
                                // Quick exit when an earlier completion has already moved on to
                                // fetching the token.
                                if (alreadyExecuted.get()) {
                                    return
                                }
                                // The atomic compare-and-set lets only the first successful
                                // completion through, even if two arrive close together.
                                if (alreadyExecuted.compareAndSet(false, true)) {
                                    getRefreshToken()
                                }
                            } else {
                                // Each failed anonymous sign-in hides the progress and shows a
                                // short toast.
                                failedFirebaseAuth()
                            }
                        }
                    })
        }
        firebaseAuth!!.addAuthStateListener(authListener!!)
    }

    /**
     * Asks Firebase for a fresh ID token (true forces a refresh) and logs in as a guest with that
     * token and the user's uid. Does nothing when no Firebase user is signed in.
     */
    internal fun getRefreshToken() {
        val currentUser = firebaseAuth.currentUser
        if (currentUser != null) {
            firebaseAuth!!.getAccessToken(true)
                    .addOnCompleteListener(object : OnCompleteListener<GetTokenResult?> {
                        override fun onComplete(task: Task<GetTokenResult?>) {
                            if (task.isSuccessful) {
                                try {
                                    // A missing result gives a null token, which is passed on
                                    // unchanged.
                                    val token: String? = task.result?.token
                                    var userId: String? = null
                                    if (currentUser != null) {
                                        userId = currentUser.uid
                                    }
                                    // Network id GUEST_ID marks this anonymous Firebase login; the
                                    // Firebase uid is sent as the uuid.
                                    login(LoginTask.GUEST_ID, token, null, userId)
                                } catch (ex: Exception) {
                                    // Any exception thrown while starting the login is reported
                                    // the same way as a failed token request.
                                    failedFirebaseAuth()
                                }
                            } else {
                                failedFirebaseAuth()
                            }
                        }
                    })
        }
    }

    internal fun failedFirebaseAuth() {
        hideProgressIndicator()
        Toast.makeText(this@LoginActivity, "Authentication failed.", Toast.LENGTH_SHORT).show()
    }

    /**
     * Stops listening for Firebase auth changes while the screen is not visible. The isInitialized
     * guard covers users who never tapped the guest button.
     */
    override fun onStop() {
        super.onStop()
        if (::authListener.isInitialized && ::firebaseAuth.isInitialized) {
            firebaseAuth!!.removeAuthStateListener(authListener!!)
        }
    }

    /**
     * Applies only to the password field, despite the variable name. Enter on key release hides
     * the soft keyboard and consumes the event. Enter on key press and all other keys return
     * false. Enter does not submit the login.
     */
    private fun setOnKeyListener() {
        val loginEdit = findViewById<EditText>(R.id.passwdEdit)
        loginEdit.setOnKeyListener(object : OnKeyListener {
            override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.action == KeyEvent.ACTION_UP) {
                        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                        imm.hideSoftInputFromWindow(findViewById<EditText>(R.id.passwdEdit).windowToken, 0)
                        return true
                    }
                }
                return false
            }
        })
    }

    /**
     * Resets the new-player text colour each time. The blink starts only while the first-launch
     * preference is true, and that flag is cleared at once. Because onPause removes the runnable,
     * the blink runs during the first visible session only.
     */
    override fun onResume() {
        super.onResume()
        val v = findViewById<View>(R.id.newPlayerButton) as Button?
        if (v != null) {
            v.setTextColor(COLOR_NORMAL)
        }
        if (LoginPreference.getInstance().firstLaunch) {
            LoginPreference.getInstance().firstLaunch = false
            mainLoopHandler.post(blinkRunnable)
        }
        // Only checks for an interrupted update when the forced-update flag was set in onCreate.
        if (forceUpdated) {
            inAppUpdated()
        }
        // Refills a non-empty saved name, for example after returning from sign-up. An empty saved
        // name leaves whatever the user typed.
        val login = UserPreference.getInstance().userName ?: ""
        if (login != "") {
            val userNameView = findViewById<EditText>(R.id.loginEdit)
            userNameView.setText(login)
        }
    }

    /**
     * Stops the blink. onResume will not restart it, because the first-launch flag is already
     * false by then.
     */
    override fun onPause() {
        super.onPause()
        mainLoopHandler.removeCallbacks(blinkRunnable)
    }

    /**
     * Resumes an immediate update that is already in progress, for example when the user comes
     * back to the app while the update screen is still running, so the forced update cannot be
     * skipped.
     */
    private fun inAppUpdated() {
        val appUpdateInfoTask = appUpdateManager.appUpdateInfo
        appUpdateInfoTask?.addOnSuccessListener { result ->
            if (result.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                try {
                    appUpdateManager.startUpdateFlowForResult(result,
                            AppUpdateType.IMMEDIATE,
                            this@LoginActivity, APP_UPDATE)
                } catch (e: IntentSender.SendIntentException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Password login: trims the name, lets test accounts fill in blanks, refuses an empty
     * password, saves or clears the remembered name based on the checkbox, then starts the network
     * login.
     */
    private fun login() {
        val userLogin = findViewById<EditText>(R.id.loginEdit)
        val login = userLogin.text.toString()
        // strip leading and trailing whitespace and control characters
        var start = 0
        // Works like trim on characters at or below space. For example, "  bob\t" moves start to 2
        // and end to 4, giving "bob". An all-blank string such as "   " ends with start 3 and end
        // 2, giving an empty string.
        var end = login.length - 1
        var startSelected = false
        var stopSelected = false
        while (start <= end) {
            val otherChar = if (startSelected) login[end] else login[start]
            val isSpace = otherChar <= ' '
            if (!startSelected) {
                if (isSpace) {
                    start++
                } else {
                    startSelected = true
                }
            } else {
                if (isSpace) {
                    end--
                } else {
                    stopSelected = true
                }
            }
            if (stopSelected) {
                break
            }
        }
        // end + 1 is exclusive, so start equal to end + 1 yields an empty string rather than
        // failing.
        var trimmedLogin = login.subSequence(start, end + 1).toString()
        val userPass = findViewById<EditText>(R.id.passwdEdit)
        var typedPassword: String? = userPass.text.toString()
        // When a test account applies, the callback replaces both the name and the password.
        checkUserTestEnable(trimmedLogin, typedPassword) { login, password ->
            trimmedLogin=login
            typedPassword=password
        }
        // Only the password is checked here. An empty name is allowed through.
        if (TextUtils.isEmpty(typedPassword)) {
            MessageBox.show(this, R.string.error, R.string.login_empty_password)
            return
        }
        val remCheckBox = findViewById<CheckBox>(R.id.rememberCheckbox)
        if (remCheckBox.isChecked) {
            saveLogin(trimmedLogin)
        } else {
            // Unchecking the box forgets the stored name, so the next visit starts with an empty
            // field.
            UserPreference.getInstance().userName = ""
        }
        login(trimmedLogin, typedPassword, null)
    }

    /**
     * Does anything only when test users are enabled. An empty name picks the first test user. A
     * name with an empty password picks the test user with that name, and no callback runs if
     * there is none. When both are filled in, the typed values are kept.
     */
    private fun checkUserTestEnable(login: String?, password: String?, function: (String, String) -> Unit) {
        var user: TestUser? = null
        if (TestUser.areTestUsersEnabled()) {
            if (TextUtils.isEmpty(login)) {
                user = TestUser.getTestUsers()[0]
            } else if (TextUtils.isEmpty(password)) {
                user = TestUser.getTestUser(login)
            }
            if (user != null) {
                val finalUserLogin = user.login
                val finalUserPassword = user.password
                function(finalUserLogin, finalUserPassword)
            }
        }
    }

    /**
     * Clears HTTPClient's user and session before the task starts, so checkIsGameActive cannot
     * treat the old session as valid. The block given to launch shows the error markers on both
     * fields.
     */
    private fun login(loginName: String?, password: String?, session: String?) {
            val noConnection = InternetConnection.getInstant().notifyUserIfNoConnection(this)
            if (noConnection)
                return
            showProgressIndicator()
            HTTPClient.getInstance().user = null
            HTTPClient.getInstance().session = null
            LoginTask(this, loginName, password, session, object : OnLoginListener {
                override fun onLoginStarted() {}
                override fun onLoginFailed() {
                    hideProgressIndicator()
                }

                override fun onLoginCancelled() {
                    hideProgressIndicator()
                }

                // The encrypted password is stored on every success, even when fingerprint login
                // is off. Enrolment is offered only when the remote flag is on, the device has the
                // hardware, and the name differs from the last saved login name. So the same user
                // logging in again goes straight to the main hall.
                override fun onLoginComplete() {
                    hideProgressIndicator()
                    UserPreference.getInstance().successfulAuth = true
                    val isFingerprint = firebaseRemoteConfig.getBoolean("fingerprint_functionality")
                    val savedLoginName = LoginPreference.getInstance().loginName
                    // A null password is encrypted as an empty string.
                    val encodePassword = cryptoHelper.encryptRSA(password ?: "")
                    LoginPreference.getInstance().encodeTouchID = encodePassword
                    if (isFingerprint && savedLoginName != loginName && biometricHelper.isHardwareSupported()) {
                        // The saved login name is updated whatever the user answers. Declining
                        // turns fingerprint login off and continues to the main hall.
                        DialogHelper(this@LoginActivity).showRequestDialog { isAllowed ->
                            LoginPreference.getInstance().loginName = loginName?: ""
                            if (isAllowed)
                                biometricHelper.showDialog( true)
                            else {
                                showProgressIndicator()
                                SettingPreferences.getInstance().useFingerprint = false
                                startMainHallActivity()
                            }
                        }
                    } else {
                        showProgressIndicator()
                        logEvent("login_button")
                        startMainHallActivity()
                    }
                }
            }).launch {
                setVisibleWrongButton(true)
            }
    }

    /**
     * Applies the same state to both fields, so a failed login marks both the name and the
     * password.
     */
    private fun setVisibleWrongButton(isNeed: Boolean) {
        val login = findViewById<EditText>(R.id.loginEdit)
        val loginWrong = findViewById<TextView>(R.id.loginWrong)
        setWrongButton(isNeed, login, loginWrong)
        val passwd = findViewById<EditText>(R.id.passwdEdit)
        val passwordWrong = findViewById<TextView>(R.id.passwordWrong)
        setWrongButton(isNeed, passwd, passwordWrong)
    }

    /**
     * Sets the background first and then the left padding, because replacing a background can also
     * change the view's padding to the new drawable's. keyWrongButton ends up holding the value of
     * the last call.
     */
    private fun setWrongButton(isNeed: Boolean, editText: EditText, wrongView: TextView) {
        if (isNeed) {
            editText.setBackgroundResource(R.drawable.bg_wrong_login_edit_text)
            editText.setPadding(resources.getDimensionPixelSize(R.dimen.login_edit_padding), 0, 0, 0)
            wrongView.visibility = View.VISIBLE
            keyWrongButton = true
        } else {
            editText.setBackgroundResource(R.drawable.bg_login_edit_text)
            editText.setPadding(resources.getDimensionPixelSize(R.dimen.login_edit_padding), 0, 0, 0)
            wrongView.visibility = View.GONE
            keyWrongButton = false
        }
    }

    /**
     * Uses the stored login name and the RSA-decrypted stored password. There is no connectivity
     * check on this path. On success it goes straight to the main hall without hiding the progress
     * dialog, because the activity finishes.
     */
    fun loginWhenBiometricAuthenticationSuccessful() {
        showProgressIndicator()
        val encodePassword = LoginPreference.getInstance().encodeTouchID
        val decodePassword = cryptoHelper.decryptRSA(encodePassword)
        LoginTask(this, LoginPreference.getInstance().loginName, decodePassword, null, object : OnLoginListener {
            override fun onLoginStarted() {}
            override fun onLoginComplete() {
                startMainHallActivity()
            }
            override fun onLoginFailed() {
                hideProgressIndicator()
            }
            override fun onLoginCancelled() {
                hideProgressIndicator()
            }
        }).launch()
    }


    /**
     * The user accepted enrolment and the first biometric check passed: turn fingerprint login on
     * and continue.
     */
    fun startMainHallWhenBiometricOnFirstAuthenticationSuccessful() {
        showProgressIndicator()
        SettingPreferences.getInstance().useFingerprint = true
        logEvent("login_button")
        startMainHallActivity()
    }

    /**
     * The first biometric check was cancelled: cancel the signal, turn fingerprint login off and
     * continue anyway.
     */
    fun startMainHallWhenBiometricOnFirstAuthCancelled() {
        showProgressIndicator()
        cancellationSignal!!.cancel()
        SettingPreferences.getInstance().useFingerprint = false
        startMainHallActivity()
    }

    /**
     * Counterpart of showProgressIndicator. It also re-enables the guest button that
     * showProgressIndicator disabled.
     */
    internal fun hideProgressIndicator() {
        if (dialogHelper != null) {
            dialogHelper!!.hideDialog()
        }
        val guestButton = findViewById<Button>(R.id.guestButton)
        guestButton.isEnabled = true
    }

    /**
     * Social and guest login. isLoginWithSocial stays true from the moment the task starts until
     * it succeeds, fails or is cancelled. On success this only finishes the screen and does not
     * open the main hall itself.
     */
    private fun login(socNetworkId: Int, token: String?, tokenSecret: String?, uuid: String?) {
        val noConnection = InternetConnection.getInstant().notifyUserIfNoConnection(this)
        if (noConnection)
            return
        // Progress is skipped once onDestroy has cleared dialogHelper.
        if (dialogHelper != null) {
            showProgressIndicator()
        }
        LoginTask(this, socNetworkId, token, tokenSecret, uuid, object : OnLoginListener {
            override fun onLoginStarted() {
                LoginPreference.getInstance().isLoginWithSocial = true
            }

            override fun onLoginComplete() {
                LoginPreference.getInstance().isLoginWithSocial = false
                hideProgressIndicator()
                // anonymous (guest) Firebase logins don't count as a successful auth
                if (socNetworkId != 2) {
                    UserPreference.getInstance().successfulAuth = true
                }
                finish()
            }

            override fun onLoginFailed() {
                LoginPreference.getInstance().isLoginWithSocial = false
                hideProgressIndicator()
            }

            override fun onLoginCancelled() {
                LoginPreference.getInstance().isLoginWithSocial = false
                hideProgressIndicator()
            }
        }).launch()
    }

    /**
     * Chooses a banner size from the screen width in pixels. Exact widths 800, 854 and 480 map to
     * their own images. Any other width above 854 gets the 854 image at 240 dpi, and everything
     * else gets the 480 image at 160 dpi. For example, a width of 1080 resolves to
     * ad/<locale>/android_ad_854.jpg.
     */
    private fun getBanner() {
        val manager = getSystemService(WINDOW_SERVICE) as WindowManager
        val displayMetrics = DisplayMetrics()
        manager.defaultDisplay.getMetrics(displayMetrics)
        var dpi = 160
        val imgWidth = displayMetrics.widthPixels
        var urlString: String? = null
        when (imgWidth) {
            800 -> {
                urlString = BANNER_HIGH
                dpi = 240
            }
            854 -> {
                urlString = BANNER_HIGH2
                dpi = 240
            }
            480 -> {
                urlString = BANNER_MEDIUM
                dpi = 160
            }
        }
        if (urlString == null) {
            if (imgWidth > 854) {
                urlString = BANNER_HIGH2
                dpi = 240
            } else {
                urlString = BANNER_MEDIUM
                dpi = 160
            }
        }

        // local cache
        var localAssetsPath = "ad/" + getString(R.string.locale) + "/"
        if (urlString == BANNER_MEDIUM) {
            localAssetsPath += "android_ad_480.jpg"
        } else if (urlString == BANNER_HIGH) {
            localAssetsPath += "android_ad_800.jpg"
        } else if (urlString == BANNER_HIGH2) {
            localAssetsPath += "android_ad_854.jpg"
        }
        var bitmap: Bitmap? = null
        try {
            // A missing asset is only logged, and the bitmap stays null.
            bitmap = BitmapFactory.decodeStream(assets.open(localAssetsPath))
        } catch (e: Exception) {
            Log.e("No cached banner in assets: $localAssetsPath")
        }
        // The density is 240 for the 800 and 854 images and 160 for the 480 one. The null-safe
        // call skips it when decoding failed.
        bitmap?.density = dpi
    }

    /**
     * Opens the help activity class configured by the application.
     */
    fun showHelp() {
        val intent = Intent(this, BaseApplication.getInstance().helpActivityClass)
        intent.putExtra("file:///android_asset/help/{lang}/help-short.html", true)
        startActivity(intent)
    }

    fun recoverPassword() {
        startActivity(Intent(this, ResetPasswordActivity::class.java))
    }

    /**
     * Rounds and then limits the value to one colour channel. For example, 127.5 becomes 128 and
     * 300.2 becomes 255.
     */
    private fun clamp(n: Float): Int {
        return Math.max(0, Math.min(255, n.roundToInt()))
    }

    /**
     * Three independent checks. A successful RC_AUTH result logs in with the token, secret and
     * soc_id sent back, where a missing soc_id becomes 0. Any RC_SIGN_IN result goes to the Google
     * component, whose token callback logs in with id 3. A cancelled immediate update closes the
     * screen.
     */
    protected override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK && requestCode == RC_AUTH) {
            val token = data?.getStringExtra("token")
            val tokenSecret = data?.getStringExtra("secret")
            var soc_id = 0
            soc_id = data?.getIntExtra("soc_id", 0) ?: 0
            login(soc_id, token, tokenSecret, null)
        }
        if (requestCode == RC_SIGN_IN) {
            if (googleComponent != null) {
                // The Google sign-in task is unpacked from the returned data whatever the result
                // code. handleSignInResult decides what to do with it.
                val task = GoogleSignIn.getSignedInAccountFromIntent(data) as Task<GoogleSignInAccount>
                googleComponent!!.handleSignInResult(task) { token ->
                    login(3, token, null, null)
                }
            }
        }
        if (APP_UPDATE == requestCode) {
            if (resultCode == Activity.RESULT_CANCELED)  finish()
        }
    }

    /**
     * Stops first if there is no connection. Google sign-in returns early and reports back through
     * RC_SIGN_IN. The other two buttons start SocialAuthActivity with soc_id 4 or 1, and its
     * answer comes back as RC_AUTH.
     */
    override fun onClick(v: View) {
        val buttonId = v.id
        lateinit var intent: Intent
        val noConnection = InternetConnection.getInstant().notifyUserIfNoConnection(this)
        if (noConnection) return
        intent = Intent(this, SocialAuthActivity::class.java)
        if (buttonId == R.id.auth_with_fb) {
            logEvent("login_facebook")
            intent.putExtra("soc_id", 4)
        } else if (buttonId == R.id.auth_with_tw) {
            intent.putExtra("soc_id", 1)
            logEvent("login_twitter")
        } else if (buttonId == R.id.auth_with_gplus) {
            logEvent("login_google")
            if (googleComponent != null) {
                googleComponent!!.signIn()
            }
            return
        }
        startActivityForResult(intent, RC_AUTH)
    }

    /**
     * finishAffinity closes this activity together with the activities below it in the task that
     * share its affinity, instead of going back one step.
     */
    override fun onBackPressed() {
        finishAffinity()
    }

    /**
     * Finishing after navigation keeps the login screen out of the back stack.
     */
    internal fun startMainHallActivity() {
        navigator.startMainHallActivity(false)
        finish()
    }

    /**
     * Disabling the guest button blocks repeat guest sign-ins while a login is running.
     */
    internal fun showProgressIndicator() {
        if (dialogHelper != null) {
            dialogHelper!!.showProgressDialog()
        }
        val guestButton = findViewById<Button>(R.id.guestButton)
        guestButton.isEnabled = false
    }

    /**
     * Clearing the helper makes later async callbacks skip the dialog once the activity is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (dialogHelper != null) {
            dialogHelper!!.hideDialog()
        }
        dialogHelper = null
    }

    /**
     * RC_AUTH (3), RC_SIGN_IN (9001) and APP_UPDATE (30) are the request codes that
     * onActivityResult uses to tell results apart.
     */
    companion object {
        private const val BANNER_HIGH = "https://ads.example/ads/android_ad_800.jpg"
        private const val BANNER_HIGH2 = "https://ads.example/ads/android_ad_854.jpg"
        private const val BANNER_MEDIUM = "https://ads.example/ads/android_ad_480.jpg"
        /**
         * The bundle key used by onSaveInstanceState and onRestoreInstanceState.
         */
        private const val KEY_WRONG_BUTTON = "KEY_WRONG_BUTTON"
        private const val RC_AUTH = 3
        @JvmStatic
        var socAvatarUrl: String? = null
        const val RC_SIGN_IN = 9001
        /**
         * Stores the name that setTextLoginFromPreference and onResume prefill. login calls it
         * only when the remember box is checked.
         */
        @JvmStatic
        fun saveLogin(username: String) {
            UserPreference.getInstance().userName = username ?: ""
        }

        private const val APP_UPDATE = 30
    }

}
