/*
 * Drives the sign-up screen. As the user types a username, RegistrationTaskHelper checks whether
 * it is available, and the result unlocks or locks the password fields. The user then registers in
 * one of two ways: by email, through a direct registration call, or by phone, where a Firebase SMS
 * code must be requested, verified and turned into a Firebase sign-in before the phone
 * registration call runs. Social sign-up hands off to SocialAuthActivity or to the Google sign-in
 * component, and both return through onActivityResult into one LoginTask-based login routine. All
 * coroutine work runs on a single main-thread scope, and quickCheck must pass before any code is
 * sent or any registration starts.
 */
package com.syvavex.base.authorization.activities

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import com.syvavex.base.BaseActivity
import com.syvavex.base.R
import com.syvavex.base.SocialAuthActivity
import com.syvavex.base.authorization.LoginTask
import com.syvavex.base.data.preferences.LoginPreference
import com.syvavex.base.data.preferences.UserPreference
import com.syvavex.base.domain.helpers.RegistrationTaskHelper
import com.syvavex.base.ui.component.GoogleSingInComponent
import com.syvavex.base.ui.dialogs.DialogHelper
import com.syvavex.base.utils.CountriesCodeManager
import com.syvavex.base.utils.CountriesFlagManager
import com.syvavex.base.utils.StringListCell
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.tasks.TaskExecutors
import com.google.firebase.FirebaseException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import com.zenberel.utils.CenteredListView
import com.zenberel.utils.DIPConvertor
import com.zenberel.utils.InternetConnection
import com.zenberel.utils.MessageBox

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class RegitrationActivity : BaseActivity() {
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity,
     * which is the main thread, so r runs on the UI thread and can touch views directly.
     */
    private val handler = Handler()
    private var mAuth: FirebaseAuth? = null
    /**
     * Set only by onCodeSent after a code request and null until then; the signup button in phone
     * mode refuses to verify while it is null.
     */
    private var verificationId: String? = null
    /**
     * Created with this activity at construction; every availability check and registration call
     * goes through it and reports back through a callback.
     */
    private val regHelper = RegistrationTaskHelper(this)
    private var googleComponent: GoogleSingInComponent? = null
    
    /**
     * A SupervisorJob lets one failed or cancelled child, such as a name check replaced by a newer
     * one, end without cancelling the scope, so later launches still work.
     */
    private val job: CompletableJob = SupervisorJob()
    /**
     * Dispatchers.Main means every launched block and its view updates run on the UI thread.
     */
    private var coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.Main.plus(job))


    /**
     * Posted by the username watcher after an edit. It cancels the previous availability check,
     * resets the note and launches a check for the current name. The callback's result is numeric:
     * 0 means available and enables both password fields. A message containing "Name" marks the
     * name as taken, and any other outcome shows the message as is. Both failure branches disable
     * the password fields, so no password can be entered for a name that did not pass.
     */
    val r: Runnable = Runnable {
        activeCheckNameTask?.cancel()
        findViewById<TextView>(R.id.checkLoginNote)?.text = ""
        findViewById<TextView>(R.id.checkLoginNote)?.setTextColor(Color.BLACK)

        //Getting the Content of text box for userName which is filled
        val uname = findViewById<EditText>(R.id.username)?.text.toString()

        // Stored so that the next run of r can cancel this check before starting another one.
        activeCheckNameTask = coroutineScope.launch {
            regHelper.launchCheckNameTask(uname) { result, msg ->
                if (result != null && result.toInt() == 0) {
                    // The name in the note is re-read from the field at this point, so it can
                    // differ from uname if the user kept typing while the check ran.
                    findViewById<TextView>(R.id.checkLoginNote)?.also {
                        it.text = String.format(getString(R.string.signup_note1_available),
                                findViewById<EditText>(R.id.username)?.text.toString())
                    }
                    findViewById<TextView>(R.id.checkLoginNote)?.also {
                        // Opaque green: alpha 255, red 0, green 128, blue 0.
                        it.setTextColor(Color.argb(255, 0, 128, 0))
                    }
                    findViewById<EditText>(R.id.confirm_passwd)?.also { et ->
                        et.isEnabled = true
                    }
                    findViewById<EditText>(R.id.passwd)?.also { et ->
                        et.isEnabled = true
                    }
                } else if (msg != null && msg.contains("Name")) {
                    // Reached when the result is null or nonzero and the message contains "Name".
                    // The match is case-sensitive, so a message containing "name" falls through to
                    // the last branch.
                    findViewById<TextView>(R.id.checkLoginNote)?.also {
                        it.text = String.format(getString(R.string.signup_note1_unavailable),
                                findViewById<EditText>(R.id.username)?.text.toString())
                    }
                    findViewById<TextView>(R.id.checkLoginNote)?.also {
                        it.setTextColor(Color.RED)
                    }
                    findViewById<EditText>(R.id.passwd)?.also { et ->
                        et.isEnabled = false
                    }
                    findViewById<EditText>(R.id.confirm_passwd)?.also { et ->
                        et.isEnabled = false
                    }
                } else {
                    // Any other outcome, including a null message with a nonzero result, shows msg
                    // verbatim; a TextView given null text shows an empty string.
                    findViewById<TextView>(R.id.checkLoginNote)?.also {
                        it.text = msg
                    }
                    findViewById<TextView>(R.id.checkLoginNote)?.also {
                        it.setTextColor(Color.RED)
                    }
                    findViewById<EditText>(R.id.passwd)?.also { et ->
                        et.isEnabled = false
                    }
                    findViewById<EditText>(R.id.confirm_passwd)?.also { et ->
                        et.isEnabled = false
                    }
                }
            }
        }
        
    }

    /**
     * setContentView must come first, because every later step looks views up by id.
     * setRecommender and initControl then fill in and wire the inflated layout. The Google client
     * is built last, before any press of the Google button can reach googleComponent.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registration_layout)
        setRecommender()
        initControl()
        initGoogleComponent()
    }

    private fun initGoogleComponent() {
        // Kept nullable; handleSocialRegistration and onActivityResult reach it only through safe
        // calls.
        googleComponent = GoogleSingInComponent(this)
        googleComponent?.buildGoogleSignInClient()
    }

    private fun initControl() {
        // The FirebaseAuth instance later used by signInWithPhoneAuthCredential to sign in with
        // the phone credential.
        mAuth = FirebaseAuth.getInstance()
        findViewById<TextView>(R.id.checkLoginNote)?.text = resources.getString(R.string.signup_note1)
        findViewById<TextView>(R.id.checkLoginNote)?.setTextColor(Color.BLACK)

        // Email mode is the starting state: its radio label is drawn white, and the send-code
        // button stays hidden until phone mode is picked.
        findViewById<RadioButton>(R.id.emailRadioButton)
                .setTextColor(resources.getColor(R.color.text_white))

        findViewById<TextView>(R.id.headerTitle)
                .setText(getString(R.string.registration))

        findViewById<Button>(R.id.sendCodeButton).setVisibility(View.GONE)

        setListeners()
        initPicker()
        // Marks the start of a registration attempt; both success paths later log
        // NPR_success_registration.
        logEvent("NPR_start_registration")
        showFocus()
    }

    private fun showFocus() {
        // Posted so it runs after the view is attached and has a window token; before attachment
        // the token is null.
        findViewById<EditText>(R.id.username).post(Runnable {
            val imm_edit = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // toggleSoftInputFromWindow flips the keyboard's current state rather than forcing it
            // open; SHOW_IMPLICIT is the flag used when it shows.
            imm_edit.toggleSoftInputFromWindow(findViewById<EditText>(R.id.username).applicationWindowToken, InputMethodManager.SHOW_IMPLICIT, 0)
            findViewById<EditText>(R.id.username).requestFocus()
        })
    }

    /**
     * An empty stored recommender name leaves the field editable. A stored name is written into
     * the field and the field is locked, so the user cannot change it.
     */
    private fun setRecommender() {
        val name = UserPreference.getInstance().recommenderName
        if (name.isEmpty()) {
            findViewById<EditText>(R.id.recommender).also {
                it.isEnabled = true
            }
        } else {
            findViewById<EditText>(R.id.recommender).also {
                it.setText(name)
            }

            findViewById<EditText>(R.id.recommender).also {
                it.isEnabled = false
            }
        }
    }

    private fun setListeners() {
        findViewById<Button>(R.id.buttonBack).setOnClickListener { finish() }

        findViewById<EditText>(R.id.username)?.also {
            it.addTextChangedListener(object : TextWatcher {
                // Compared with the new text before r is posted; after every edit it is refreshed
                // from the checkLoginNote text.
                var prevName: String? = null
                
                override fun afterTextChanged(s: Editable) {
                    // Empty field: any pending run of r is dropped and the hint is restored in
                    // dark gray.
                    if (s.isEmpty()) {
                        handler.removeCallbacks(r)
                        findViewById<TextView>(R.id.checkLoginNote)?.text = resources.getString(R.string.signup_note1)
                        findViewById<TextView>(R.id.checkLoginNote)?.setTextColor(Color.DKGRAY)
                    } else {
                        if (s.toString() != prevName) {
                            // Calling removeCallbacks before post keeps at most one pending run of
                            // r in the queue. post has no delay, so r runs right after the current
                            // message finishes.
                            handler.removeCallbacks(r)
                            handler.post(r)
                        }
                    }
                    prevName = findViewById<TextView>(R.id.checkLoginNote)?.text.toString()
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            })
        }
        findViewById<RadioGroup>(R.id.verificationGroup)?.also {
            // Switches between the two verification modes. Email mode shows the email field and
            // the signup button at once and hides both code buttons. Phone mode shows the phone
            // block and the send-code button and hides signup, which reappears only after a code
            // request is confirmed in launchSendCodeAction. The phone branch leaves
            // resendCodeButton as it was.
            it.setOnCheckedChangeListener { rb, id ->
                if (id == R.id.emailRadioButton) {

                    findViewById<RadioButton>(R.id.emailRadioButton)
                            .setTextColor(resources.getColor(R.color.text_white))

                    findViewById<RadioButton>(R.id.phoneRadioButton)
                            .setTextColor(resources.getColor(R.color.text_black))

                    findViewById<View>(R.id.phoneBlock)?.visibility = View.GONE
                    findViewById<EditText>(R.id.emailBlock)?.visibility = View.VISIBLE
                    findViewById<EditText>(R.id.emailBlock)?.apply {
                        this.requestFocus() }

                    findViewById<Button>(R.id.sendCodeButton).setVisibility(View.GONE)
                    findViewById<Button>(R.id.signupButton).setVisibility(View.VISIBLE)
                    findViewById<Button>(R.id.resendCodeButton).setVisibility(View.GONE)
                } else {

                    findViewById<RadioButton>(R.id.emailRadioButton)
                            .setTextColor(resources.getColor(R.color.text_black))

                    findViewById<RadioButton>(R.id.phoneRadioButton)
                            .setTextColor(resources.getColor(R.color.text_white))

                    findViewById<EditText>(R.id.emailBlock)?.visibility = View.GONE
                    findViewById<View>(R.id.phoneBlock)?.visibility = View.VISIBLE

                    findViewById<Button>(R.id.sendCodeButton).setVisibility(View.VISIBLE)
                    findViewById<Button>(R.id.signupButton).setVisibility(View.GONE)
                }
            }
        }

        // Send and resend run the same validation and confirmation flow; they differ only in which
        // of them is visible after the first request.
        findViewById<Button>(R.id.sendCodeButton)?.also {
            it.setOnClickListener {
                if (quickCheck()) {
                    launchSendCodeAction()
                }
            }
        }

        findViewById<Button>(R.id.resendCodeButton)?.also {
            it.setOnClickListener {
                if (quickCheck()) {
                    launchSendCodeAction()
                }
            }
        }

        // Runs quickCheck, then either registers by email through the helper or, in phone mode,
        // verifies the typed SMS code. The keyboard is hidden afterwards in every case, including
        // when validation fails.
        findViewById<Button>(R.id.signupButton).setOnClickListener {

            if (quickCheck()) {
                val verification = findViewById<RadioGroup>(R.id.verificationGroup)
                // A missing RadioGroup sends the click down the phone branch.
                if (verification != null && verification.checkedRadioButtonId == R.id.emailRadioButton) {
                    val email = findViewById<EditText>(R.id.emailBlock)?.text.toString()
                    val userName = findViewById<EditText>(R.id.username)?.text.toString()
                    val userPassword = findViewById<EditText>(R.id.passwd)?.text.toString()
                    // A result of 0 shows the success dialog; any other value is reported as the
                    // name being unavailable and moves focus back to the username. The job is kept
                    // so that onPause can cancel it.
                    activeRegistrationTask = coroutineScope.launch {
                        regHelper.launchRegistrationTask(email, userName, userPassword) { result ->
                            if (result == 0) {
                                showSuccessDialog()
                            } else {
                                findViewById<TextView>(R.id.checkLoginNote)?.text =
                                    String.format(getString(R.string.signup_note1_unavailable), userName)
                                findViewById<TextView>(R.id.checkLoginNote)?.setTextColor(Color.RED)
                                findViewById<EditText>(R.id.username)?.requestFocus()
                            }
                        }
                    }
                } else {
                    val code = findViewById<EditText>(R.id.phoneCodeEdit)?.text.toString()
                    // Both a typed code and a verificationId from onCodeSent are needed. Until the
                    // SMS request has produced an id, this shows the captcha error box instead.
                    if (code.isNotEmpty() && verificationId != null) {
                        verifyVerificationCode(code)
                    } else {
                        MessageBox.show(this, R.string.error, R.string.signup_reg_captcha_error)
                    }
                }
            }

            val imm_edit = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm_edit.hideSoftInputFromWindow(findViewById<View>(android.R.id.content).windowToken, 0)
        }

        findViewById<View>(R.id.facebook_button)?.also {
            it.setOnClickListener { handleSocialRegistration("facebook") }
        }
        findViewById<View>(R.id.google_button).setOnClickListener { handleSocialRegistration("google") }
    }

    /**
     * When offline it returns early, after the connectivity helper has notified the user.
     * "facebook" gives SocialAuthActivity a soc_id extra of 4 and waits for RC_AUTH. "google"
     * skips that activity and starts the component's own flow, whose result onActivityResult
     * handles under RC_SIGN_IN. Any other key opens SocialAuthActivity with no soc_id.
     */
    private fun handleSocialRegistration(socialNetwork: String) {
        if (InternetConnection.getInstant().notifyUserIfNoConnection(this)) {
            return
        }
        val intent = Intent(this, SocialAuthActivity::class.java)
        when (socialNetwork) {
            "facebook" -> {
                logEvent("login_facebook")
                intent.putExtra("soc_id", 4)
                startActivityForResult(intent, RC_AUTH)
            }
            "google" -> {
                logEvent("login_google")
                googleComponent?.signIn()
            }
            else -> startActivityForResult(intent, RC_AUTH)
        }
    }

    /**
     * The dialog cannot be cancelled, so OK is the only way out; OK stores the typed username in
     * UserPreference and then calls switchToLogin. The success event is logged as soon as the
     * dialog shows, not when OK is pressed.
     */
    fun showSuccessDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setCancelable(false)
        val dialog = builder.setPositiveButton(R.string.ok) { _, _ ->
            UserPreference.getInstance().userName = findViewById<EditText>(R.id.username)?.text.toString()
            switchToLogin()
        }
                .setMessage(R.string.signup_success_message_email)
                .setTitle(R.string.signup_success_title).create()
        dialog.show()
        logEvent("NPR_success_registration")
    }

    private fun launchSendCodeAction() {
        val mobile = findViewById<EditText>(R.id.phoneEdit)?.text.toString()

        // Only a leading + is accepted: "+1" followed by digits passes, while the same digits
        // without + get the number-format dialog. Taking the first character needs a nonempty
        // field, which quickCheck enforces in phone mode.
        val plus = mobile.substring(0, 1)
        if (plus == "+") {
            val builder = AlertDialog.Builder(this)
            builder.setCancelable(false)
            // The dialog has only OK and cannot be cancelled, so showing it always leads to a
            // request. On OK the buttons switch to the post-request layout, the 30-second lockout
            // starts, and only then is the SMS request sent.
            val dlg = builder.setPositiveButton(R.string.ok) { _, _ ->
                findViewById<Button>(R.id.sendCodeButton).visibility= View.GONE
                findViewById<Button>(R.id.resendCodeButton).visibility= View.VISIBLE
                findViewById<Button>(R.id.signupButton).visibility= View.VISIBLE
                startSendCodeButtonTimer()
                sendVerificationCode(mobile)
            }
                    .setMessage(R.string.confirm_code_send)
                    .setTitle(R.string.confirm).create()
            dlg.show()
        } else {
            val builder = AlertDialog.Builder(this)
            builder.setCancelable(false)
            val dlg = builder.setPositiveButton(R.string.ok) { _, _ -> }
                    .setMessage(R.string.number_format)
                    .setTitle(R.string.signup_failed_title).create()
            dlg.show()
        }
    }

    /**
     * Disables both code buttons for 30 * 1000 = 30000 ms, with a tick every 1000 ms. onTick does
     * nothing, so only onFinish matters: it re-enables both buttons and restores their look. The
     * send button's background is set as a plain color here and restored as a drawable resource.
     */
    private fun startSendCodeButtonTimer() {
        findViewById<Button>(R.id.resendCodeButton).isEnabled= false
        findViewById<Button>(R.id.resendCodeButton).setTextColor(resources.getColor(R.color.text_create_acc_hint))
        findViewById<Button>(R.id.sendCodeButton).isEnabled= false
        findViewById<Button>(R.id.sendCodeButton).setBackgroundColor(resources.getColor(R.color.text_create_acc_hint))
        val timer = object: CountDownTimer(30*1000, 1000) {
            override fun onTick(millisUntilFinished: Long) {

            }

            override fun onFinish() {
                findViewById<Button>(R.id.resendCodeButton).isEnabled= true
                findViewById<Button>(R.id.resendCodeButton).setTextColor(resources.getColor(R.color.text_black))
                findViewById<Button>(R.id.sendCodeButton).isEnabled= true
                findViewById<Button>(R.id.sendCodeButton).setBackgroundResource(R.drawable.bg_admin_button)
            }
        }
        timer.start()
    }

    /**
     * Each launch overwrites its reference, so these hold only the newest name check and the
     * newest registration.
     */
    private var activeCheckNameTask: Job? = null
    private var activeRegistrationTask: Job? = null

    /**
     * Only the registration job is cancelled when the screen leaves the foreground; a running name
     * check is left alone.
     */
    override fun onPause() {
        super.onPause()
        activeRegistrationTask?.cancel()
    }

    /**
     * Checks in a fixed order and stops at the first failure, showing a message box each time: a
     * nonempty username, then a password of at least 4 characters, then a confirmation equal to
     * the password, then a nonempty email or phone depending on the mode. For example, a
     * 3-character password fails at the second step even when the confirmation matches.
     */
    private fun quickCheck(): Boolean {
        val matchLevel = findViewById<EditText>(R.id.username)?.text?.length ?: 0
        val len = findViewById<EditText>(R.id.passwd)?.text?.length ?: 0
        if (matchLevel == 0) {
            findViewById<TextView>(R.id.checkLoginNote)?.text = resources.getString(R.string.signup_reg_username_error)
            findViewById<TextView>(R.id.checkLoginNote)?.setTextColor(Color.argb(255, 255, 0, 0))
            MessageBox.show(this, R.string.error, R.string.signup_fill_all)
            return false
        }
        if (len < 4) {
            findViewById<TextView>(R.id.passNote)?.text = resources.getString(R.string.signup_reg_passwd_error)
            findViewById<TextView>(R.id.passNote)?.setTextColor(Color.argb(255, 255, 0, 0))
            MessageBox.show(this, R.string.error, R.string.signup_reg_passwd_error)
            return false
        } else {
            findViewById<TextView>(R.id.passNote)?.text = resources.getString(R.string.signup_note2)
            findViewById<TextView>(R.id.passNote)?.setTextColor(Color.BLACK)
        }

        // compareTo returns 0 only for identical strings, so this requires an exact,
        // case-sensitive match.
        if (findViewById<EditText>(R.id.passwd)?.text.toString().compareTo(findViewById<EditText>(R.id.confirm_passwd)?.text.toString()) != 0) {
            findViewById<TextView>(R.id.passNote)?.text = resources.getString(R.string.signup_reg_passwd_confirm_error)
            findViewById<TextView>(R.id.passNote)?.setTextColor(Color.argb(255, 255, 0, 0))
            MessageBox.show(this, R.string.error, R.string.signup_reg_passwd_confirm_error)
            return false
        }
        val verification = findViewById<RadioGroup>(R.id.verificationGroup)
        if (verification != null && verification.checkedRadioButtonId == R.id.emailRadioButton) {
            // A missing view gives a null length, and null is not equal to 0, so this check passes
            // when the field is absent.
            if (findViewById<EditText>(R.id.emailBlock)?.text?.length == 0) {
                MessageBox.show(this, R.string.error, R.string.signup_fill_all)
                return false
            }
        } else {
            if (findViewById<EditText>(R.id.phoneEdit)?.text?.length == 0) {
                MessageBox.show(this, R.string.error, R.string.signup_fill_all)
                return false
            }
        }
        // On success the password note goes back to its neutral hint in black.
        findViewById<TextView>(R.id.passNote)?.text = resources.getString(R.string.signup_note2)
        findViewById<TextView>(R.id.passNote)?.setTextColor(Color.BLACK)
        return true
    }

    /**
     * Firebase delivers the callbacks on the main thread. It may call onCodeSent, whose id is
     * stored for verifyVerificationCode, or onVerificationCompleted when it verifies the number by
     * itself.
     */
    private fun sendVerificationCode(number: String) {
        //this is phone number verificaiton function of firebase
        //first parameter is users telephone number
        //second parameter is the time limit for calculation
        //third parameter is Time Unit, Second in our case
        //4th parameter is the executor the callbacks run on, the main thread
        //5th parameter is callback variable , which will take three methods

        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                number,
                60,
                TimeUnit.SECONDS,
                TaskExecutors.MAIN_THREAD,
                object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

                    // If the credential carries an SMS code, the code only fills the code field
                    // and the user still has to press signup. Without a code, the credential is
                    // used to sign in straight away.
                    override fun onVerificationCompleted(phoneAuthCredential: PhoneAuthCredential) {
                        val code = phoneAuthCredential.smsCode
                        if (code != null) {
                            findViewById<EditText>(R.id.phoneCodeEdit)?.setText(code)
                        } else {
                            //Authenticate Without userActions
                            signInWithPhoneAuthCredential(phoneAuthCredential)
                        }
                    }

                    // Failure only shows a toast; the buttons stay in their post-request layout
                    // and the lockout timer keeps running.
                    override fun onVerificationFailed(e: FirebaseException) {
                        Toast.makeText(this@RegitrationActivity, e.message, Toast.LENGTH_LONG).show()
                    }

                    override fun onCodeSent(s: String, forceResendingToken: PhoneAuthProvider.ForceResendingToken) {
                        super.onCodeSent(s, forceResendingToken)

                        // Overwritten on each code request; verifyVerificationCode builds its
                        // credential from the latest value.
                        verificationId = s
                    }
                }
        )
    }

    /**
     * Falls back to an empty id when verificationId is null; the signup click reaches here only
     * when it is set.
     */
    internal fun verifyVerificationCode(code: String) {
        //creating the credential
        val credential = PhoneAuthProvider.getCredential(verificationId ?: "", code)

        //signing the user
        signInWithPhoneAuthCredential(credential)
    }

    /**
     * Passing the activity scopes the listener to it, so the listener is dropped when the activity
     * stops. Once Firebase accepts the credential, the Firebase user's uid (empty if there is no
     * user) goes with the phone, username and password to the phone registration call. Any
     * Firebase failure shows the captcha error and registers nothing.
     */
    private fun signInWithPhoneAuthCredential(credential: PhoneAuthCredential) {
        mAuth?.signInWithCredential(credential)?.addOnCompleteListener(this) { task ->
            if (task.isSuccessful) {
                //verification successful, register the user with the phone number
                val user = task.result?.user
                val phone = findViewById<EditText>(R.id.phoneEdit)?.text.toString()
                val userName = findViewById<EditText>(R.id.username)?.text.toString()
                val userPassword = findViewById<EditText>(R.id.passwd)?.text.toString()

                activeRegistrationTask = coroutineScope.launch {
                    // Whenever this callback runs it shows a dialog that cannot be cancelled and
                    // whose OK closes the activity, then logs the success event.
                    regHelper.launchRegPhoneTask(phone, userName, userPassword,user?.uid ?: "") {
                        val builder = AlertDialog.Builder(this@RegitrationActivity)
                        builder.setCancelable(false)
                        val dialog = builder.setPositiveButton(R.string.ok) { _, _ ->
                            finish()
                        }
                                .setMessage(R.string.signup_success_message_phone1)
                                .setTitle(R.string.signup_success_title).create()
                        dialog.show()
                        logEvent("NPR_success_registration")
                    }
                }
            } else {
                //verification unsuccessful.. display an error message
                MessageBox.show(this, R.string.error, R.string.signup_captcha_error)
            }
        }
    }

    /**
     * Only the chosen flag drawable id is saved here; the phone number text is kept by the
     * EditText's own saved state.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putInt("countryCodeImage", countryCodeImage)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)
        // getInt returns 0 when the key is missing, and 0 also means no flag was picked, so in
        // both cases the default icon stays.
        savedInstanceState?.getInt("countryCodeImage")?.also {
            if (it != 0) {
                countryCodeImage = it
                findViewById<ImageButton>(R.id.selectCodeButton)?.setImageResource(it)
            }
        }
    }

    /**
     * Drawable id of the current flag; 0 until a country is picked.
     */
    private var countryCodeImage: Int = 0

    var countryPicker: CenteredListView? = null
    var countryAdapter: Adapter? = null

    /**
     * Builds the country dialog once and reuses it for every tap of the flag button. The
     * non-wrapping list has 48 dp cells converted to pixels and starts at index 0, with the
     * adapter position kept in step. Each selection updates that position, and OK reads it in
     * setFlagAndNumberCountry; Cancel leaves the phone field and the flag untouched.
     */
    private fun initPicker() {
        val builder = AlertDialog.Builder(this)

        val layout = LayoutInflater.from(this).inflate(R.layout.centered_list_layout, null)
        // The cast throws if the inflated layout has no CenteredListView under that id.
        countryPicker = layout.findViewById(R.id.yearPicker) as CenteredListView
        var months: List<String> = CountriesCodeManager.countryList()

        countryAdapter = Adapter(this, months)

        countryPicker?.setAdapter(countryAdapter)
        countryPicker?.setCellHeight(DIPConvertor.dptopx(48))
        countryPicker?.setSelectedIndex(0)
        countryAdapter?.setCurrentPosition(0)
        countryPicker?.setInfinite(false)

        builder.setCancelable(false)
        builder.setView(layout)
        val dlg = builder.setPositiveButton(R.string.ok) { _, _ ->
            setFlagAndNumberCountry()
        }
                .setNegativeButton(R.string.cancel, null).create()

        countryPicker?.setOnItemSelectedListener { view, i ->
            countryAdapter?.setCurrentPosition(i)
        }

        findViewById<ImageButton>(R.id.selectCodeButton)?.also {
            it.setOnClickListener {
                dlg.show()
            }
        }
    }

    /**
     * Uses index 0 when there is no adapter. The selected country's code, prefixed with +,
     * replaces whatever was typed in the phone field.
     */
    private fun setFlagAndNumberCountry() {
        val name = countryAdapter?.getItem(countryAdapter?.position ?: 0)

        // If getCode returns 44, countryCode becomes "+44".
        val countryCode = "+" + CountriesCodeManager.getCode(name)

        findViewById<EditText>(R.id.phoneEdit)?.also { it.setText(countryCode) }

        var code = countryCode
        // The "USA (+1)" entry is mapped to the key "+1U" for the flag lookup; every other entry
        // uses its plain +code.
        if (name == "USA (+1)") {
            code = "+1U"
        }

        // The flag lookup gives a drawable name, which getIdentifier resolves inside this app's
        // package. A null name, or a name with no matching drawable (getIdentifier returns 0),
        // falls back to empty_flag.
        var flgDraw = CountriesFlagManager().getFlagCode(code)
        if (flgDraw != null) {
            val defType = "drawable"
            val defPackage = this.packageName
            val flgRes = resources.getIdentifier(flgDraw, defType, defPackage)
            if (flgRes != 0) {
                countryCodeImage = flgRes
                findViewById<ImageButton>(R.id.selectCodeButton)?.setImageResource(flgRes)
            } else {
                countryCodeImage = R.drawable.empty_flag
                findViewById<ImageButton>(R.id.selectCodeButton)?.setImageResource(countryCodeImage)
            }
        } else {
            countryCodeImage = R.drawable.empty_flag
            findViewById<ImageButton>(R.id.selectCodeButton)?.setImageResource(R.drawable.empty_flag)
        }
    }
    

    /**
     * Three independent checks, not else-ifs. A successful RC_AUTH return passes token, secret and
     * soc_id (0 if absent) into login. RC_SIGN_IN hands the Google result to the component
     * whatever the resultCode, and the token its callback supplies is logged in under network id 3
     * with no secret. A cancelled APP_UPDATE result closes this screen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == RC_AUTH) {
            val token = data?.getStringExtra("token")
            val secret = data?.getStringExtra("secret")
            val socNetworkId = data?.getIntExtra("soc_id", 0) ?: 0

            login(socNetworkId, token, secret, null)
        }

        if (requestCode == RC_SIGN_IN) {
            googleComponent?.also {
                val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                it.handleSignInResult(task) { token ->
                    login(3, token, null, null)
                }
            }
        }

        if (APP_UPDATE == requestCode) {
            if (resultCode == Activity.RESULT_CANCELED) {
                finish()
            }
        }
    }

    /**
     * When offline it returns early after notifying the user. Both callers here pass a null uuid.
     * The progress dialog stays up until LoginTask reports completion, failure or cancellation,
     * and isLoginWithSocial is true only between onLoginStarted and one of those outcomes.
     */
    private fun login(socNetworkId: Int, token: String?, tokenSecret: String?, uuid: String?) {
        if (InternetConnection.getInstant().notifyUserIfNoConnection(this)) {
            return
        }

        val dh = DialogHelper(this)
        dh.showProgressDialog()

        LoginTask(this, socNetworkId, token, tokenSecret, uuid, object : LoginTask.OnLoginListener {
            override fun onLoginComplete() {
                LoginPreference.getInstance().isLoginWithSocial = false
                dh.hideDialog()
                // On completion, successfulAuth is set for every network id except 2 and the
                // activity finishes; failure and cancellation keep the user on this screen.
                if (socNetworkId != 2) {
                    UserPreference.getInstance().successfulAuth = true
                }
                finish()
            }

            override fun onLoginFailed() {
                LoginPreference.getInstance().isLoginWithSocial = false
                dh.hideDialog()
            }

            override fun onLoginStarted() {
                LoginPreference.getInstance().isLoginWithSocial = true
            }

            override fun onLoginCancelled() {
                LoginPreference.getInstance().isLoginWithSocial = false
                dh.hideDialog()
            }
        }).launch()
    }

    /**
     * Backs the country picker. position holds the picker's current selection: the picker listener
     * writes it and the OK handler reads it. It is separate from the position parameter of
     * getView.
     */
    inner class Adapter(context: Context, objects: List<String>)
        : ArrayAdapter<String>(context, R.layout.year_list_cell, objects) {

        var position = 0

        fun setCurrentPosition(position: Int) {
            this.position = position
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val cell: StringListCell
            // Recycled cells are reused with their text replaced; new ones come from
            // string_list_cell, whose root the cast expects to be a StringListCell.
            if (convertView != null) {
                cell = convertView as StringListCell
            } else {
                cell = layoutInflater.inflate(R.layout.string_list_cell, null) as StringListCell
            }
            cell.setItem(getItem(position) as String)
            return cell
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    /**
     * onActivityResult tells results apart only by request code, so these three values must stay
     * distinct.
     */
    companion object {
        private const val RC_AUTH = 3
        private const val APP_UPDATE = 30
        private const val RC_SIGN_IN = 9001
    }

    override fun isAuthorizationRequires(): Boolean {
        return false
    }

}
