/*
 * Runs the login screen, where a player signs in with a name and password, a social network,
 * Google, an anonymous Firebase guest account or a stored fingerprint credential. Every path ends
 * in a LoginTask, and each LoginTask callback swaps the progress bar back for the login button,
 * while a completed login also finishes the activity. onCreate fills the form, reads remote-config
 * flags and may launch a forced Play in-app update, and onResume resumes that update and starts a
 * one-time blink of the new-player button. Fingerprint enrolment is split across login(), the
 * biometric callbacks and saveTouchIdName, which share state through pendingPassword,
 * defPreferences and LoginPreference.
 */
package com.syvavex.base.authorization

import android.app.Activity
import android.app.AlertDialog
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.hardware.fingerprint.FingerprintManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import androidx.core.os.CancellationSignal

import com.syvavex.base.BaseActivity
import com.syvavex.base.BaseApplication
import com.syvavex.base.R
import com.syvavex.base.SocialAuthActivity
import com.syvavex.base.data.preferences.LoginPreference
import com.syvavex.base.httpserver.HTTPClient
import com.syvavex.base.ui.component.GoogleSingInComponent
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.firebase.auth.FirebaseAuth
import com.zenberel.utils.InternetConnection
import com.zenberel.utils.Log
import com.zenberel.utils.MessageBox
import com.zenberel.utils.fingerprint.BiometricManager
import com.zenberel.utils.fingerprint.CryptoUtils
import com.zenberel.utils.fingerprint.FingerprintCallback

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * An activity for authentication process
 */
class LoginActivity : BaseActivity(), View.OnClickListener, FingerprintCallback {

    /**
     * Created in initGoogleComponent; the Google button and the RC_SIGN_IN result both go through
     * it and do nothing while it is null.
     */
    private var googleComponent: GoogleSingInComponent? = null
    private val mainLoopHandler: Handler = Handler(Looper.getMainLooper())
    private lateinit var firebaseAuth: FirebaseAuth
    private lateinit var authListener: FirebaseAuth.AuthStateListener

    private lateinit var appUpdateManager: AppUpdateManager

    private lateinit var defPreferences: SharedPreferences
    /**
     * Starts true but is overwritten from remote config in onCreate before the first onResume, and
     * gates every use of the lateinit appUpdateManager.
     */
    private var AppUpdated: Boolean = true
    private var useFingerprint = false

    /**
     * Remote-config switch read in setImgFingerprintOptions; login() reads the flag again itself
     * rather than using this field.
     */
    private var fingerprintFunctionality: Boolean = true

    /**
     * Holds the typed password while the first-time fingerprint prompt is open; both first-auth
     * callbacks read it and reset it to an empty string.
     */
    private var pendingPassword: String = ""

    private val ANIMATION_CYCLE_DURATION = 600L
    /**
     * Zero means the blink has not started; the first run stores its start time and keeps it for
     * the life of the activity.
     */
    private var blinkAnimationStart = 0L

    private var mKeyguardManager: KeyguardManager? = null
    private var mFingerPrintManager: FingerprintManager? = null
    private var mCancellationSignal = CancellationSignal()
    private var mBiometricManager: BiometricManager? = null

    /**
     * Each run fades the new-player button's text between COLOR_NORMAL and COLOR_HIGHLIGHT and
     * reposts itself every 10 ms until onPause removes it.
     */
    private val blinkRunnable = object : Runnable {
        override fun run() {
            if (blinkAnimationStart == 0L) {
                blinkAnimationStart = System.currentTimeMillis()
            }
            // Triangle wave with a 1200 ms period: at 150 ms the cycle index is 0 and alpha is
            // 0.25, while at 750 ms the index is 1, so alpha 0.25 flips to 0.75 and the colour
            // moves back toward normal.
            val timeMillis = System.currentTimeMillis() - blinkAnimationStart
            val millis = timeMillis % ANIMATION_CYCLE_DURATION
            val even = (timeMillis / ANIMATION_CYCLE_DURATION) % 2 == 1L
            var alpha = (millis.toFloat()) / ANIMATION_CYCLE_DURATION
            if (even) alpha = 1f - alpha
            var newColor = Color.argb(
                clamp(Color.alpha(COLOR_NORMAL) * (1f - alpha) + Color.alpha(COLOR_HIGHLIGHT) * alpha),
                clamp(Color.red(COLOR_NORMAL) * (1f - alpha) + Color.red(COLOR_HIGHLIGHT) * alpha),
                clamp(Color.green(COLOR_NORMAL) * (1f - alpha) + Color.green(COLOR_HIGHLIGHT) * alpha),
                clamp(Color.blue(COLOR_NORMAL) * (1f - alpha) + Color.blue(COLOR_HIGHLIGHT) * alpha)
            )
            findViewById<Button>(R.id.newPlayerButton)?.setTextColor(newColor)
            mainLoopHandler.postDelayed(this, 10)
        }
    }
    /**
     * Replaced in onCreate by the login button's text colour, so the blink starts and ends on that
     * colour.
     */
    private var COLOR_NORMAL = Color.WHITE
    private val COLOR_HIGHLIGHT = Color.RED

    /*
     * Activity lifecycle methods
	 */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before setContentView; with a game active and a non-empty session and user it opens
        // the main hall and calls finish(), but onCreate still runs to its end.
        checkIsGameActive()

        super.onCreate(savedInstanceState)
        setContentView(R.layout.login_layout)

        initGoogleComponent()

        setLogoType()
        setTextLoginAndPasswd()
        setOnClickListener()

        // Falls back to 0 when the layout has no login button.
        COLOR_NORMAL = findViewById<Button>(R.id.loginButton)?.currentTextColor ?: 0

        findViewById<TextView>(R.id.tvVersionName)?.let {
            it.text = "v." + BaseApplication.getInstance().versionName
        }
        setTextLogin()
        setImgFingerprintOptions()
        setOnKeyListener()
        getBanner()

        if (BaseApplication.getInstance().isDebugBuild) {
            findViewById<TextView>(R.id.testMark).visibility = View.VISIBLE
        }

        showDisconnectInfoAlertDialog()
        setUpdateInfoTask()
    }

    private fun initGoogleComponent() {
        googleComponent = GoogleSingInComponent(this)
        googleComponent?.buildGoogleSignInClient()
    }

    override fun isAuthorizationRequires() = false

    override fun onResume() {
        super.onResume()

        findViewById<Button>(R.id.newPlayerButton)?.setTextColor(COLOR_NORMAL)

        // The flag is cleared before the blink is posted, so the blink plays on only one resume
        // per stored first-launch flag.
        if (LoginPreference.instance.firstLaunch) {
            LoginPreference.instance.firstLaunch = false
            mainLoopHandler.post(blinkRunnable)
        }

        // Only when forced_update is on does appUpdateManager exist, and this guard keeps
        // inAppUpdated from reading it uninitialised.
        if (AppUpdated) {
            inAppUpdated()
        }

        // A non-empty stored name is moved into the field and then cleared from preferences;
        // login() saves it again only when the remember box is ticked.
        val savedLogin = LoginPreference.instance.userName
        if (savedLogin != "") {
            LoginPreference.instance.userName = ""
            findViewById<EditText>(R.id.loginEdit).setText(savedLogin)
        }
    }

    override fun onPause() {
        super.onPause()

        // Stops the blink so the runnable does not keep reposting while the screen is hidden.
        mainLoopHandler.removeCallbacks(blinkRunnable)
    }

    override fun onBackPressed() {
        // Back closes every activity in this task rather than returning to an earlier screen.
        finishAffinity()
    }
    //------------------------------------------------------------------------------------------------------------------

    private fun setLogoType() {
        val logoImageView = findViewById<ImageView>(R.id.logo)
        val logoLogoDrawable = resources.getDrawable(BaseApplication.getInstance().getLoginLogoDrawable())
        logoImageView.setImageDrawable(logoLogoDrawable)
    }

    private fun checkIsGameActive() {
        if (connectManager.isGameActive) {
            if (!TextUtils.isEmpty(HTTPClient.getInstance().session) &&
                !TextUtils.isEmpty(HTTPClient.getInstance().user)
            ) {
                navigator.startMainHallActivity(false)
                finish()
            }
        }
    }

    /**
     * Asks Play for update info when remote config sets forced_update and starts an immediate
     * update if one is available and allowed; the result comes back to onActivityResult under
     * APP_UPDATE.
     */
    private fun setUpdateInfoTask() {
        AppUpdated = firebaseRemoteConfig.getBoolean("forced_update")
        if (AppUpdated) {
            appUpdateManager = AppUpdateManagerFactory.create(this)
            appUpdateManager.appUpdateInfo.addOnSuccessListener {
                if (it.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                    it.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                    try {
                        appUpdateManager.startUpdateFlowForResult(
                                it,
                                AppUpdateType.IMMEDIATE,
                                this,
                                APP_UPDATE
                        )
                    } catch (e: IntentSender.SendIntentException) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    private fun showDisconnectInfoAlertDialog() {
        val intent = intent

        // The dialog appears only when the launching intent carries this extra set to true.
        if (intent.hasExtra("is_needed_to_show_disconnect_info") &&
            intent.getBooleanExtra("is_needed_to_show_disconnect_info", false)) {

            AlertDialog.Builder(this)
                    .setTitle(R.string.error).setMessage(R.string.lost_connection)
                    .setNegativeButton(R.string.ok, null)
                    .create()
                    .show()
        }
    }

    /**
     * The fingerprint icon is shown only when the hardware is present, remote config allows it and
     * the user opted in; the first two checks return early and leave the icon as the layout
     * declares it.
     */
    private fun setImgFingerprintOptions() {
        defPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        useFingerprint = defPreferences.getBoolean("useFingerprintPref", false)
        fingerprintFunctionality = firebaseRemoteConfig.getBoolean("fingerprint_functionality")
        if (!isFingerprintCompatible()) return
        if (!fingerprintFunctionality) return
        if (useFingerprint) {
            val imgFingerprintLogin: ImageView = findViewById(R.id.imgFingerprintLogin)
            imgFingerprintLogin.visibility = View.VISIBLE
            findViewById<ImageView>(R.id.imgFingerprintLogin)
                .setOnClickListener {
                    // Below API 23 a tap does nothing; on newer devices it builds the prompt on
                    // each tap and, on success, onAuthenticationSuccessful logs in with the stored
                    // decoded login and password.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mKeyguardManager = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
                        mFingerPrintManager =
                            getSystemService(FINGERPRINT_SERVICE) as FingerprintManager

                        mBiometricManager = BiometricManager.BiometricBuilder(this)
                            .setTitle(getString(R.string.bottom_sheet_dialog_title_sign_in))
                            .setSubtitle(getString(R.string.bottom_sheet_dialog_subtitle_sign_in))
                            .setDescription(getString(R.string.bottom_sheet_dialog_description_sign_in))
                            .setNegativeButtonText("Cancel")
                            .build()

                        // An exception from the prompt is only printed, so the user stays on the
                        // form.
                        try {
                            mBiometricManager?.authenticateV28(this)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
        } else {
            val imgFingerprintLogin: ImageView = findViewById(R.id.imgFingerprintLogin)
            imgFingerprintLogin.visibility = View.GONE
        }
    }

    private fun setOnClickListener() {

        findViewById<Button>(R.id.helpButton).setOnClickListener { showHelp() }
        findViewById<Button?>(R.id.forgotPasswordButton)?.setOnClickListener { recoverPassword() }
        findViewById<Button>(R.id.auth_with_fb).setOnClickListener(this)
        findViewById<Button>(R.id.auth_with_tw).setOnClickListener(this)
        findViewById<Button>(R.id.auth_with_gplus).setOnClickListener(this)
        findViewById<ImageView>(R.id.LoginBanner).setOnClickListener {
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse("http://www.syvavex.com")
            startActivity(i)
        }
        findViewById<Button>(R.id.loginButton).setOnClickListener { login() }
        findViewById<Button>(R.id.newPlayerButton).setOnClickListener {
            navigator.startSignupActivity() }

        // The guest button is optional in the layout; with no connection the tap only notifies the
        // user.
        findViewById<Button?>(R.id.guestButton)?.let {
            it.setOnClickListener { v ->
                if (InternetConnection.notifyUserIfNoConnection(this)) return@setOnClickListener

                showProgressIndicator()
                launchCreateGuestPlayer()
            }
        }
    }


    /**
     * Registers a fresh auth listener each time, first removing the previous one, and the listener
     * signs in anonymously before getRefreshToken turns the token into a login.
     */
    private fun launchCreateGuestPlayer() {
        // Local to one launch: the listener can fire more than once (on registration and on each
        // auth state change), so this flag lets only the first successful sign-in call
        // getRefreshToken.
        val mAlreadyExecuted = AtomicBoolean(false)
        // isInitialized checks keep the lateinit fields from throwing on the first guest tap.
        if (::authListener.isInitialized && ::firebaseAuth.isInitialized)
            firebaseAuth.removeAuthStateListener(this.authListener)
        firebaseAuth = FirebaseAuth.getInstance()
        authListener = FirebaseAuth.AuthStateListener {
            firebaseAuth.signInAnonymously().addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    if (!mAlreadyExecuted.get()) {
                        // compareAndSet makes the check and the set one step, so two callbacks
                        // that both saw false still produce a single login.
                        if (mAlreadyExecuted.compareAndSet(false, true)) {
                            getRefreshToken()
                        }
                    }
                } else {
                    Toast.makeText(this@LoginActivity, "Authentication failed.",
                        Toast.LENGTH_SHORT).show()
                    hideProgressIndicator()
                }
            }

        }
        firebaseAuth.addAuthStateListener(authListener)
    }

    /**
     * Forces a token refresh for the current Firebase user and logs in with network id 2, the
     * token and the user's uid; it does nothing when there is no current user.
     */
    internal fun getRefreshToken() {
        val auth = firebaseAuth.currentUser

        if (auth != null) {
            firebaseAuth.getAccessToken(true).addOnCompleteListener { task ->
                try {
                    // Reading result on a failed task throws, which lands in the catch below and
                    // shows the failure toast.
                    val token = task.result?.token
                    login(2, token, null, auth.uid)
                } catch (e: Exception) {
                    Toast.makeText(
                        this@LoginActivity,
                        "Authentication failed.",
                        Toast.LENGTH_SHORT
                    ).show()
                    hideProgressIndicator()
                }

            }
        }
    }

    override fun onStop() {
        super.onStop()
        // The guest flow may never have run, so both lateinit fields are checked before removing
        // the listener.
        if (::authListener.isInitialized && ::firebaseAuth.isInitialized)
            firebaseAuth.removeAuthStateListener(this.authListener)
    }


    private fun setOnKeyListener() {
        findViewById<EditText>(R.id.passwdEdit)
                .setOnKeyListener(View.OnKeyListener { v, keyCode, event ->
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        if (event.action == KeyEvent.ACTION_UP) {
                            val imm = getSystemService(
                                    Context.INPUT_METHOD_SERVICE) as InputMethodManager
                            imm.hideSoftInputFromWindow(findViewById<EditText>(R.id.passwdEdit)
                                    .windowToken, 0)
                            return@OnKeyListener true
                        }
                    }
                    false
                })
    }

    /**
     * Runs after setTextLoginAndPasswd has cleared both fields, and a non-empty saved name also
     * ticks the remember box when the layout has one.
     */
    private fun setTextLogin() {
        val savedLogin = LoginPreference.instance.userName
        findViewById<EditText>(R.id.loginEdit).setText(savedLogin)
        if (savedLogin != "") {
            findViewById<CheckBox?>(R.id.rememberCheckbox)?.isChecked = true
        }
    }

    private fun setTextLoginAndPasswd() {
        findViewById<EditText>(R.id.passwdEdit).typeface = Typeface.SANS_SERIF
        findViewById<EditText>(R.id.loginEdit).typeface = Typeface.SANS_SERIF
        findViewById<EditText>(R.id.passwdEdit).setText("")
        findViewById<EditText>(R.id.loginEdit).setText("")
    }

    /**
     * Marks the current touch-ID login as the one already asked about, so login() skips the
     * first-time fingerprint prompt for that name next time.
     */
    private fun saveTouchIdName() {
        val nameLogin: String = LoginPreference.instance.loginTouchID
        LoginPreference.instance.preferencesNameID = nameLogin
    }

    /**
     * Called on each resume while forced_update is on, and restarts an immediate update that is
     * already in progress when the user comes back to the screen.
     */
    private fun inAppUpdated() {
        appUpdateManager.appUpdateInfo.addOnSuccessListener {
            if (it.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                try {
                    appUpdateManager.startUpdateFlowForResult(
                            it,
                            AppUpdateType.IMMEDIATE,
                            this,
                            APP_UPDATE
                    )
                } catch (e: IntentSender.SendIntentException) {
                    e.printStackTrace()
                }

            }
        }
    }

    private fun login() {
        // Trims every character up to and including a space from both ends, for example a tab or
        // newline pasted with the name.
        var userLogin = findViewById<EditText>(R.id.loginEdit).text.toString().trim { it <= ' ' }
        var userPassword = findViewById<EditText>(R.id.passwdEdit).text.toString()

        // Both are stored before any test-user swap, so the fingerprint callbacks use the typed
        // name and password.
        LoginPreference.instance.loginTouchID = userLogin
        pendingPassword = userPassword

        // The callback runs at once inside checkUserTestEnable and may replace the local login and
        // password.
        checkUserTestEnable(userLogin, userPassword) { testLogin, testPassword ->
            userLogin = testLogin
            userPassword = testPassword
        }

        if (TextUtils.isEmpty(userPassword)) {
            MessageBox.show(this, R.string.error, R.string.login_empty_password)
            return
        }

        val rememberCheckbox = findViewById<CheckBox>(R.id.rememberCheckbox)

        // The remember box decides whether the name is stored or removed before the request is
        // sent.
        if (rememberCheckbox.isChecked) {
            saveLogin(userLogin)
        } else {
            deleteSavedLogin()
        }

        val fingerprintEnabled = firebaseRemoteConfig.getBoolean("fingerprint_functionality")
        val savedNameId = LoginPreference.instance.preferencesNameID

        if (fingerprintEnabled) {
            // Starts the first-time fingerprint prompt when the stored touch-ID name differs from
            // this login and returns; the login then continues in onFirstAuthenticationSuccessful
            // or onAuthenticationCancelledFirstAuth.
            if (isFingerprintCompatible() && savedNameId != userLogin) {
                mBiometricManager = BiometricManager.BiometricBuilder(this)
                    .setTitle(getString(R.string.bottom_sheet_dialog_title_sign_in))
                    .setSubtitle(getString(R.string.bottom_sheet_dialog_subtitle_first_auth))
                    .setDescription(getString(R.string.bottom_sheet_dialog_description_sign_in))
                    .setNegativeButtonText("Don't Use")
                    .build()

                mBiometricManager?.authenticateFirstV28(this)
                return
            }
        }
        login(userLogin, userPassword, null)
    }

    /**
     * With test users enabled, an empty login picks the first test user and an empty password with
     * a login picks that login's test user; when both are filled the callback is not called.
     */
    private fun checkUserTestEnable(userLogin: String, userPassword: String, callback: (String, String) -> Unit) {
        if (TestUser.areTestUsersEnabled()) {
            var testUser: TestUser? = null
            if (TextUtils.isEmpty(userLogin)) {
                testUser = TestUser.getTestUsers()[0]
            } else if (TextUtils.isEmpty(userPassword)) {
                testUser = TestUser.getTestUser(userLogin)
            }
            testUser?.let {
                callback(it.login, it.password)
            }
        }
    }

    /**
     * Clears any previous user and session on HTTPClient before LoginTask runs, and a completed
     * login logs "login_button" before finishing.
     */
    private fun login(userLogin: String, userPassword: String, session: String?) {

        if (InternetConnection.notifyUserIfNoConnection(this)) return

        showProgressIndicator()

        HTTPClient.getInstance().user = null
        HTTPClient.getInstance().session = null

        LoginTask(this, userLogin, userPassword, session, object : LoginTask.OnLoginListener {

            override fun onLoginStarted() {}

            override fun onLoginComplete() {
                hideProgressIndicator()
                logEvent("login_button")
                finish()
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
     * Re-enables the guest button disabled in showProgressIndicator; every LoginTask outcome calls
     * this.
     */
    private fun hideProgressIndicator() {
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
        findViewById<Button?>(R.id.loginButton)?.visibility = View.VISIBLE
        findViewById<Button>(R.id.guestButton).isEnabled = true
    }

    /**
     * Hides the login button and disables the guest button while a request runs, so another login
     * cannot start from them.
     */
    private fun showProgressIndicator() {
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        findViewById<Button?>(R.id.loginButton)?.visibility = View.INVISIBLE
        findViewById<Button>(R.id.guestButton).isEnabled = false
    }


    override fun switchToLogin() {}

    override fun hideReconnectionDialog() {}

    override fun showReconnectionDialog() {}

    /**
     * Social and guest login: the network id, token, secret and uid go straight to LoginTask, with
     * no session reset and no analytics event.
     */
    private fun login(socNetworkId: Int, token: String?, tokenSecret: String?, uuid: String?) {
        if (InternetConnection.notifyUserIfNoConnection(this)) return

        showProgressIndicator()

        LoginTask(this, socNetworkId, token, tokenSecret, uuid, object : LoginTask.OnLoginListener {
            override fun onLoginStarted() {}

            override fun onLoginComplete() {
                hideProgressIndicator()
                finish()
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
     * Picks a bundled banner image by screen width; the URL constants only choose which asset file
     * name is loaded.
     */
    private fun getBanner() {
        /* detect resolution and cached banner */
        var szBannerUrl: String? = null
        var density: Int = 0
        val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val dm = DisplayMetrics()
        wm.getDefaultDisplay().getMetrics(dm)
        // Exact widths 854, 800 and 480 map to their own images and densities.
        when (dm.widthPixels) {
            854 -> {
                szBannerUrl = BANNER_HIGH2
                density = DisplayMetrics.DENSITY_HIGH
            }
            800 -> {
                szBannerUrl = BANNER_HIGH
                density = DisplayMetrics.DENSITY_HIGH
            }
            480 -> {
                szBannerUrl = BANNER_MEDIUM
                density = DisplayMetrics.DENSITY_DEFAULT
            }
        }

        /* default banner: if no other resolution haven't been caught */
        if (szBannerUrl == null) {
            // Any other width over 854, such as 1080, uses the 854 image at DENSITY_HIGH; narrower
            // ones, such as 720, use the 480 image at DENSITY_DEFAULT.
            if (dm.widthPixels > 854) {
                szBannerUrl = BANNER_HIGH2
                density = DisplayMetrics.DENSITY_HIGH
            } else {
                szBannerUrl = BANNER_MEDIUM
                density = DisplayMetrics.DENSITY_DEFAULT
            }
        }

        /* load cached banner */
        var bannerBitmap: Bitmap? = null
        // Assets live under ad/ in a folder named by the locale string resource.
        var szAssetsName = "ad/" + getString(R.string.locale) + "/"
        if (szBannerUrl == BANNER_MEDIUM)
            szAssetsName += "android_ad_480.jpg"
        else if (szBannerUrl == BANNER_HIGH)
            szAssetsName += "android_ad_800.jpg"
        else if (szBannerUrl == BANNER_HIGH2)
            szAssetsName += "android_ad_854.jpg"

        try {
            bannerBitmap = BitmapFactory.decodeStream(assets.open(szAssetsName))
        } catch (e: Exception) {
            Log.e("No cached banner in assets: $szAssetsName")
        }

        if (bannerBitmap != null) {
            // Setting the density makes the view scale the bitmap by that density; when loading
            // fails the layout's own image stays.
            bannerBitmap.density = density
            findViewById<ImageView>(R.id.LoginBanner).setImageBitmap(bannerBitmap)
        }
    }


    fun showHelp() {
        val intent = Intent(this, BaseApplication.getInstance().helpActivityClass)

        intent.putExtra("file:///android_asset/help/{lang}/help-short.html", true)

        startActivity(intent)
    }

    fun recoverPassword() {
        startActivity(Intent(this, ResetPasswordActivity::class.java))
    }


    /**
     * Rounds and limits a colour channel to 0..255, for example 255.6 rounds to 256 and becomes
     * 255.
     */
    private fun clamp(value: Float): Int {
        return max(0, min(255, value.roundToInt()))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Social-network results are used only on RESULT_OK, and a missing soc_id defaults to 0.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                RC_AUTH -> {
                    val token = data?.getStringExtra("token")
                    val secret = data?.getStringExtra("secret")
                    val soc_id = data?.getIntExtra("soc_id", 0) ?: 0
                    login(soc_id, token, secret, null)
                }
            }
        }
        // The Google sign-in result is handed to the component whatever the result code, and a
        // token it returns logs in with network id 3.
        when (requestCode) {
            RC_SIGN_IN -> {
                googleComponent?.apply {
                    val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                    handleSignInResult(task) { token ->
                        login(3, token, null, null)
                    }
                }
            }
        }
        // Cancelling the immediate update closes the screen.
        if (APP_UPDATE == requestCode && resultCode == Activity.RESULT_CANCELED) {
            finish()
        }
    }

    /**
     * The Facebook and Twitter buttons open SocialAuthActivity with a soc_id, and its result is
     * read under RC_AUTH; Google sign-in returns early through its own component.
     */
    override fun onClick(v: View) {
        if (InternetConnection.notifyUserIfNoConnection(this)) return

        val i = Intent(this, SocialAuthActivity::class.java)

        when (v.id) {
            R.id.auth_with_fb -> {
                logEvent("login_facebook")
                i.putExtra("soc_id", 4)
            }
            R.id.auth_with_tw -> {
                i.putExtra("soc_id", 1)
                logEvent("login_twitter")
            }
            R.id.auth_with_gplus -> {
                logEvent("login_google")
                googleComponent?.signIn()
                return
            }
        }

        startActivityForResult(i, RC_AUTH)
    }

    override fun onBiometricAuthenticationNotSupported() {}

    /**
     * Uses the raw field text, without the trimming, test-user swap or remember handling done in
     * login().
     */
    override fun onBiometricAuthenticationNotAvailable() {
        val userLogin = findViewById<EditText>(R.id.loginEdit).text.toString()
        val userPassword = findViewById<EditText>(R.id.passwdEdit).text.toString()
        login(userLogin, userPassword, null)
    }

    override fun onBiometricAuthenticationPermissionNotGranted() {}

    override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) {}

    override fun onAuthenticationHelp(helpCode: Int, helpString: CharSequence?) {}

    override fun onAuthenticationFailed() {}

    /**
     * The user declined fingerprint use: the name is marked as already asked, the preference is
     * turned off and the login goes ahead with the pending password.
     */
    override fun onAuthenticationCancelledFirstAuth() {

        mCancellationSignal.cancel()
        saveTouchIdName()

        val editor = defPreferences.edit()
        editor?.putBoolean("useFingerprintPref", false)
        editor?.apply()

        val password = pendingPassword
        pendingPassword = ""
        login(
            LoginPreference.instance.loginTouchID,
            password, null
        )
    }

    override fun onAuthenticationCancelled() {
        mBiometricManager?.cancelAuthentication()
    }

    /**
     * Logs in with the credentials LoginPreference decodes from the stored touch-ID data.
     */
    override fun onAuthenticationSuccessful() {
        val login = LoginPreference.instance.decodedLogin
        val password = LoginPreference.instance.decodedPassword
        login(login, password, null)
    }

    /**
     * Turns fingerprint login on and stores the encoded login and password before sending the
     * login itself.
     */
    override fun onFirstAuthenticationSuccessful() {
        val editor = defPreferences.edit()
        editor?.putBoolean("useFingerprintPref", true)
        editor?.apply()

        val login = LoginPreference.instance.loginTouchID
        val password = pendingPassword
        pendingPassword = ""
        // Joins login and password with a slash, so name "user" and password "pw" are encoded as
        // "user/pw".
        val encode = CryptoUtils.encode("$login/$password")
        LoginPreference.instance.encodeTouchID = encode

        showProgressIndicator()

        LoginTask(
            this,
            login,
            password,
            null,
            object : LoginTask.OnLoginListener {
                override fun onLoginStarted() {}

                override fun onLoginComplete() {
                    hideProgressIndicator()
                    // The name is marked as asked only after a completed login, so after a failure
                    // the first-time prompt appears again on the next try.
                    saveTouchIdName()
                    finish()
                }

                override fun onLoginFailed() {
                    hideProgressIndicator()
                }

                override fun onLoginCancelled() {
                    hideProgressIndicator()
                }
            }).launch()

    }


    private fun deleteSavedLogin() {
        LoginPreference.instance.removeUserName()
    }

    /**
     * Checks only that fingerprint hardware exists, not that a fingerprint is enrolled.
     */
    private fun isFingerprintCompatible(): Boolean {
        return FingerprintManagerCompat.from(this).isHardwareDetected()
    }

    /**
     * Request codes RC_SIGN_IN, RC_AUTH and APP_UPDATE are distinct so onActivityResult can tell
     * the results apart.
     */
    companion object {
        const val RC_SIGN_IN = 9001
        @JvmStatic
        var socAvatarUrl: String? = null
        private const val RC_AUTH = 3

        private const val APP_UPDATE = 30

        private const val BANNER_HIGH2 = "http://www.syvavex.com/ads/android_ad_854.jpg"
        private const val BANNER_HIGH = "http://www.syvavex.com/ads/android_ad_800.jpg"
        private const val BANNER_MEDIUM = "http://www.syvavex.com/ads/android_ad_480.jpg"

        /**
         * Writes the name that setTextLogin and onResume put back into the login field.
         */
        @JvmStatic
        fun saveLogin(username: String) {
            LoginPreference.instance.userName = username
        }
    }
}
