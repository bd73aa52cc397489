/*
 * Runs the new-account screen. As the user types a user name, the screen asks the server whether
 * it is free. It checks the password fields, then registers by one of two paths. The email path
 * sends a single "reg" request. The phone path first gets a Firebase SMS code and signs in with
 * it, then sends "reg" and after that "setphone". All coroutines run in one Main-dispatcher scope,
 * and every server call moves to Dispatchers.Default. If a call throws, its result is replaced by
 * a map with code "11". The fields shared between steps set their order: verificationId must be
 * filled before the phone signup can go on, and userSid and userLogin must be filled before
 * setphone reads them.
 */
package com.syvavex.base.authorization

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import com.syvavex.base.BaseActivity
import com.syvavex.base.R
import com.syvavex.base.data.preferences.LoginPreference
import com.syvavex.base.httpserver.ApiWrapper
import com.syvavex.base.utils.CountriesCodeManager
import com.syvavex.base.utils.StringListCell
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.TaskExecutors
import com.google.firebase.FirebaseException
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import com.zenberel.utils.CenteredListView
import com.zenberel.utils.DIPConvertor
import com.zenberel.utils.MessageBox
import com.zenberel.utils.SafeProgressDialog

import java.util.HashMap
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Signup screen built on BaseActivity; it answers false to isAuthorizationRequires.
 */
class SignupActivity : BaseActivity() {

	/**
	 * Set in onCreate and used only when signing in with the phone credential.
	 */
	private var mAuth: FirebaseAuth? = null

	companion object {
		private const val PREFERENCES_NAME = "LOGIN_USERNAME"
		private const val USER_LOGIN = "USER_LOGIN"
	}
	/**
	 * Created while the activity is built on the main thread, so the Runnable r posted to it runs
	 * on the main thread.
	 */
	private val handler = Handler()
	/**
	 * A SupervisorJob lets one child coroutine fail without cancelling the others. The Main
	 * dispatcher lets the launched blocks touch views directly.
	 */
	private val job = SupervisorJob()
	internal var coroutineScope = CoroutineScope(Dispatchers.Main + job)
	/**
	 * Keeps the newest name check so that r can cancel it before starting another one.
	 */
	internal var activeCheckNameTask: Job? = null
	/**
	 * Holds either the email registration coroutine or the phone reg-then-setphone chain,
	 * whichever was started last.
	 */
	internal var activeRegistrationTask: Job? = null
	/**
	 * Filled only by onCodeSent. The phone signup path refuses to go on while it is null.
	 */
	private var verificationId: String? = null
	/**
	 * Has two writers. The country picker's OK stores a dial code here, and a successful Firebase
	 * sign-in overwrites it with the user's phone number, which setphone then sends.
	 */
	internal var userPhone: String? = null
	/**
	 * Firebase user uid, sent as "token" in the setphone request.
	 */
	internal var userUid: String? = null
	/**
	 * The "session" and "usr" values from the phone "reg" response. launchSetPhoneTask reads both,
	 * and either is null if the response lacks it.
	 */
	private var userSid: String? = null
	private var userLogin: String? = null
	/**
	 * Created by initPicker. The adapter's position tracks the country chosen in the list.
	 */
	var countryPicker: CenteredListView? = null
	var countryAdapter: Adapter? = null
	/**
	 * Shared by the two phone-path steps; each one shows a new dialog here and dismisses it.
	 */
	private var waitDialog: ProgressDialog? = null

	/**
	 * Checks whether the name is free. It clears the note, reads the name on the main thread and
	 * calls "is_name_available" on Default. A code of 0 enables both password fields; any other
	 * result disables them. For example, if the call throws, the code is 11 and the descr is the
	 * failure text, so that text appears in red and the password fields lock.
	 */
	private suspend fun launchCheckNameTask() {
		var map : Map<String, String>?
		var i : Int?

		findViewById<TextView>(R.id.checkLoginNote)?.text = ""
		findViewById<TextView>(R.id.checkLoginNote)?.setTextColor(Color.BLACK)

		val s = findViewById<EditText>(R.id.username)?.text.toString()

		map = withContext(Dispatchers.Default){
			val param = HashMap<String, String>()
			param.put("name", s)
			return@withContext try {
				ApiWrapper.requestAction("is_name_available", param)
			} catch (e: Exception) {
				val map : HashMap<String, String> = HashMap()
				map.put("code", "11")
				map.put("descr", getString(R.string.signup_note1_failed))
				map
			}
		}

		// A null map or a missing code gives null, which is not 0, so the unavailable branch runs.
		i = map?.get("code")?.toInt()

		if (i == 0) {

			findViewById<TextView>(R.id.checkLoginNote)?.text = String.format(getString(R.string.signup_note1_available), findViewById<EditText>(R.id.username)?.text.toString())
			findViewById<TextView>(R.id.checkLoginNote)?.setTextColor(Color.argb(255, 0, 128, 0))

			findViewById<EditText>(R.id.confirm_passwd)?.isEnabled = true
			findViewById<EditText>(R.id.passwd)?.isEnabled = true

		} else {

			val s : String? = map?.get("descr")
			// A descr containing "Name" is replaced by the localized unavailable text with the
			// typed name. Any other descr is shown as it is.
			if ((s != null) and (s?.contains("Name") ==true)) {
				findViewById<TextView>(R.id.checkLoginNote)?.text = String.format(getString(R.string.signup_note1_unavailable), findViewById<EditText>(R.id.username)?.text.toString())
			}
			else {
				findViewById<TextView>(R.id.checkLoginNote)?.text = s
			}

			findViewById<TextView>(R.id.checkLoginNote)?.setTextColor(Color.RED)
			// The password fields stay disabled until a name passes the check.
			findViewById<EditText>(R.id.passwd)?.isEnabled = false
			findViewById<EditText>(R.id.confirm_passwd)?.isEnabled = false
		}
	}

	/**
	 * Sets up the screen in this order: layout, Firebase instance, the hint note, listeners, then
	 * the country picker. It then logs the start event.
	 */
	public override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		setContentView(R.layout.new_user_layout)

		mAuth = FirebaseAuth.getInstance()

		findViewById<TextView>(R.id.checkLoginNote)?.text = resources.getString(R.string.signup_note1)
		findViewById<TextView>(R.id.checkLoginNote)?.setTextColor(Color.BLACK)
		// All three verification blocks stay hidden until a radio button picks email or phone.
		findViewById<LinearLayout>(R.id.emailBlock)?.visibility =  View.GONE
		findViewById<LinearLayout>(R.id.phoneBlock)?.visibility =  View.GONE
		findViewById<LinearLayout>(R.id.confirmationPhoneBlock)?.visibility =  View.GONE

		setListeners()

		initPicker()

		logEvent("NPR_start_registration")
	}

	private fun setListeners() {

		// Each change to a non-empty name posts r. Clearing the field cancels any pending check
		// and restores the hint.
		findViewById<EditText>(R.id.username)?.addTextChangedListener(object : TextWatcher {

			private var prevName: String? = null

			override fun onTextChanged(arg0: CharSequence, arg1: Int, arg2: Int, arg3: Int) {}

			override fun beforeTextChanged(arg0: CharSequence, arg1: Int, arg2: Int, arg3: Int) {}

			override fun afterTextChanged(arg0: Editable) {

				if (arg0.isEmpty()) {
					handler.removeCallbacks(r)
					findViewById<TextView>(R.id.checkLoginNote)?.text = resources.getString(R.string.signup_note1)
					findViewById<TextView>(R.id.checkLoginNote)?.setTextColor(Color.DKGRAY)
				} else {
					val s = arg0.toString() != prevName
					if (s) {
						// Removing r before posting it keeps at most one check queued. r itself
						// cancels the check coroutine already running.
						handler.removeCallbacks(r)
						handler.post(r)
					}
				}
				prevName = findViewById<TextView>(R.id.checkLoginNote)?.text.toString()
			}
		})

		// Email shows only the email block. Phone shows the phone block, the confirmation block
		// and the submit-code button.
		findViewById<RadioGroup>(R.id.verificationGroup)?.setOnCheckedChangeListener(
			object : RadioGroup.OnCheckedChangeListener {
				override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {

					if (checkedId == R.id.emailRadioButton) {
						findViewById<LinearLayout>(R.id.phoneBlock)?.visibility =  View.GONE
						findViewById<LinearLayout>(R.id.emailBlock)?.visibility =  View.VISIBLE
						findViewById<LinearLayout>(R.id.confirmationPhoneBlock)?.visibility =  View.GONE
						findViewById<EditText>(R.id.email)?.requestFocus()
					} else if (checkedId == R.id.phoneRadioButton) {
						findViewById<Button>(R.id.submitCodeButton)?.visibility =  View.VISIBLE
						findViewById<LinearLayout>(R.id.emailBlock)?.visibility =  View.GONE
						findViewById<LinearLayout>(R.id.phoneBlock)?.visibility =  View.VISIBLE
						findViewById<LinearLayout>(R.id.confirmationPhoneBlock)?.visibility =  View.VISIBLE
					}
				}
			}
		)

		findViewById<Button>(R.id.submitCodeButton)?.setOnClickListener {

			// The "+" is added here because the phone field holds the number without it. The same
			// prefix is added again in the phone "reg" request.
			val num = "+" + findViewById<EditText>(R.id.phoneEdit)?.text.toString()

			if (num.substring(0, 1) == "+") {

				val confirmationDialog = AlertDialog.Builder(this)
				confirmationDialog.setCancelable(false)
				// The SMS is sent only after the user confirms this non-cancelable dialog.
				confirmationDialog.setPositiveButton(R.string.ok) { _, _ -> sendVerificationCode(num) }
				confirmationDialog.setMessage(R.string.confirm_code_send)
				confirmationDialog.setTitle(R.string.confirm)
				confirmationDialog.create().show()
			} else {
				val builder = AlertDialog.Builder(this)
				builder.setCancelable(false)
				builder.setPositiveButton(R.string.ok) { _, _ -> }
				builder.setMessage(R.string.number_format)
				builder.setTitle(R.string.signup_failed_title)
				builder.create().show()
			}
		}

		// On Next, Done or an Enter key-down, hides the keyboard and returns true, which consumes
		// the action. Other actions return false and get the default handling.
		findViewById<EditText>(R.id.confirm_passwd)?.setOnEditorActionListener(
			TextView.OnEditorActionListener { v, actionId, event ->

				if ((actionId == EditorInfo.IME_ACTION_NEXT) ||
					(actionId == EditorInfo.IME_ACTION_DONE) ||
					(event != null) &&
					(event.keyCode == KeyEvent.KEYCODE_ENTER) &&
					(event.action == KeyEvent.ACTION_DOWN)
				) {

					val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
					imm.hideSoftInputFromWindow(v.applicationWindowToken, InputMethodManager.HIDE_NOT_ALWAYS)
					true
				} else {
					false
				}
			}
		)

		// Runs quickCheck first, then branches on the chosen radio. Email registers at once. Phone
		// needs both a typed code and a verificationId before it verifies. The keyboard is hidden
		// in every case, including when a check fails.
		findViewById<Button>(R.id.signupButton).setOnClickListener {

			if (quickCheck()) {
				if (findViewById<RadioGroup>(R.id.verificationGroup)?.checkedRadioButtonId == R.id.emailRadioButton) {
					launchRegistrationTask()
				} else if (findViewById<RadioGroup>(R.id.verificationGroup)?.checkedRadioButtonId == R.id.phoneRadioButton) {
					val code = findViewById<EditText>(R.id.phoneCodeEdit)?.text.toString()

					if (!code.isEmpty() && verificationId != null) {
						verifyVerificationCode(code)
					} else {
						MessageBox.show(this, R.string.error, R.string.signup_reg_captcha_error)
					}
				}
			}

			val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
			imm.hideSoftInputFromWindow(findViewById<View>(android.R.id.content).windowToken, 0)
		}
	}

	override fun onPause() {
		super.onPause()
	}

	override fun onDestroy() {
		super.onDestroy()

		// Destroying the screen cancels an in-flight registration.
		activeRegistrationTask?.cancel()
	}

	public override fun onBackPressed() {
		super.onBackPressed()
	}

	override fun isAuthorizationRequires(): Boolean {
		return false
	}

	/**
	 * Checks run in order, and the first failure shows its message and returns false. The order
	 * is: name present, password length, password and confirmation equal, a verification method
	 * chosen with its field filled. For example, password "abcd" with confirmation "abce" passes
	 * the length check but fails the match check, and passNote turns red.
	 */
	private fun quickCheck(): Boolean {
		if ((findViewById<EditText>(R.id.username)?.text?.length ?: 0) == 0) {
			findViewById<TextView>(R.id.checkLoginNote)?.text = resources.getString(R.string.signup_reg_username_error)
			findViewById<TextView>(R.id.checkLoginNote)?.setTextColor(Color.argb(255, 255, 0, 0))
			MessageBox.show(this, R.string.error, R.string.signup_fill_all)
			return false
		}

		// Tests the password length against 4 and reports it with the password error text.
		if (findViewById<EditText>(R.id.passwd)?.text?.length ?: 0 < 4) {
			findViewById<TextView>(R.id.passNote)?.text = resources.getString(R.string.signup_reg_passwd_error)
			findViewById<TextView>(R.id.passNote)?.setTextColor(Color.argb(255, 255, 0, 0))
			MessageBox.show(this, R.string.error, R.string.signup_reg_passwd_error)
			return false
		}

		// Resets the password note once the length passes, so an older error text does not stay
		// while the next checks run.
		findViewById<TextView>(R.id.passNote)?.text = resources.getString(R.string.signup_note2)
		findViewById<TextView>(R.id.passNote)?.setTextColor(Color.BLACK)

		// The comparison is exact and case-sensitive; only a result of 0 counts as a match.
		if (findViewById<EditText>(R.id.passwd)?.text.toString().compareTo(findViewById<EditText>(R.id.confirm_passwd)?.text.toString()) != 0) {
			findViewById<TextView>(R.id.passNote)?.text = resources.getString(R.string.signup_reg_passwd_confirm_error)
			findViewById<TextView>(R.id.passNote)?.setTextColor(Color.argb(255, 255, 0, 0))
			MessageBox.show(this, R.string.error, R.string.signup_reg_passwd_confirm_error)
			return false
		}

		if (findViewById<RadioGroup>(R.id.verificationGroup)?.checkedRadioButtonId == R.id.emailRadioButton) {

			if (findViewById<EditText>(R.id.email)?.text?.length == 0) {
				MessageBox.show(this, R.string.error, R.string.signup_fill_all)
				return false
			}
		} else if (findViewById<RadioGroup>(R.id.verificationGroup)?.checkedRadioButtonId == R.id.phoneRadioButton) {

			if (findViewById<EditText>(R.id.phoneEdit)?.text?.length == 0) {
				MessageBox.show(this, R.string.error, R.string.signup_fill_all)
				return false
			}
		} else {
			MessageBox.show(this, R.string.error, R.string.signup_fill_all)
			return false
		}

		findViewById<TextView>(R.id.passNote)?.text = resources.getString(R.string.signup_note2)
		findViewById<TextView>(R.id.passNote)?.setTextColor(Color.BLACK)

		return true
	}

	/**
	 * Asks Firebase to send an SMS code, with a 60-second timeout and callbacks on the main
	 * thread. The callbacks store the verification id, fill in the code when it is detected, or
	 * show the failure message in a toast.
	 */
	fun sendVerificationCode(mobile: String) {

		PhoneAuthProvider.getInstance().verifyPhoneNumber(
			mobile,
			60,
			TimeUnit.SECONDS,
			TaskExecutors.MAIN_THREAD,
			object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

				override fun onCodeSent(s: String, forceResendingToken: PhoneAuthProvider.ForceResendingToken?) {
					super.onCodeSent(s, forceResendingToken)
					// The signup button's phone path needs this id together with the typed code.
					verificationId = s

				}

				// Fills in the code when it was picked up automatically
				override fun onVerificationCompleted(phoneAuthCredential: PhoneAuthCredential) {
					val code = phoneAuthCredential.smsCode
					// The field is left unchanged when the credential has no smsCode.
					code?.let { findViewById<EditText>(R.id.phoneCodeEdit)?.setText(it) }
				}

				override fun onVerificationFailed(e: FirebaseException) {
					Toast.makeText(this@SignupActivity, e.message, Toast.LENGTH_LONG).show()
				}
			}
		)
	}

	/**
	 * Joins the stored verification id with the code the user typed into one credential.
	 */
	private fun verifyVerificationCode(code: String) {
		val credential = PhoneAuthProvider.getCredential(verificationId ?: "", code)
		signInWithPhoneAuthCredential(credential)
	}

	/**
	 * Passing the activity ties the completion listener to it. On success, it stores the Firebase
	 * phone number and uid, then starts the reg-then-setphone chain as the active registration
	 * task. Any failure shows the captcha error.
	 */
	private fun signInWithPhoneAuthCredential(credential: PhoneAuthCredential) {

		mAuth?.signInWithCredential(credential)?.addOnCompleteListener(this,
			OnCompleteListener<AuthResult> { task ->
				if (task.isSuccessful) {

					val user = task.result?.user

					userPhone = user?.phoneNumber
					userUid = user?.uid

					activeRegistrationTask = coroutineScope.launch {
						launchRegPhoneTask()
					}
				} else {
					MessageBox.show(this, R.string.error, R.string.signup_captcha_error)
				}
			})

	}

	/**
	 * Builds the country-code dialog once. Its list uses a non-infinite CenteredListView whose
	 * selection is mirrored into the adapter. OK is set as the negative button and Cancel as the
	 * positive one. Only OK has an effect: it writes the chosen country onto the select button and
	 * puts that country's code into the phone field, which it then enables.
	 */
	private fun initPicker() {
		val builder = AlertDialog.Builder(this)
		val inflater = LayoutInflater.from(this)
		val view = inflater.inflate(R.layout.centered_list_layout, null)
		countryPicker = view.findViewById<View>(R.id.yearPicker) as CenteredListView

		countryAdapter = Adapter(this, CountriesCodeManager.countryList())

		countryPicker?.setAdapter(countryAdapter)

		countryPicker?.setCellHeight(DIPConvertor.dptopx(48))
		// View and adapter both start at index 0, so OK works even if the user never scrolls.
		countryPicker?.setSelectedIndex(0)
		countryAdapter?.setCurrentPosition(0)

		countryPicker?.setInfinite(false)

		builder.setCancelable(false)
		builder.setView(view)

		val alertDialog = builder.setNegativeButton(R.string.ok) { _, _ ->
				findViewById<Button>(R.id.selectCodeButton)?.text = countryAdapter?.getItem(countryAdapter?.position ?: 0)
				// The code is looked up from the button text just written, so the name shown and
				// the code stay in step.
				userPhone = CountriesCodeManager.getCode(findViewById<Button>(R.id.selectCodeButton)?.text.toString())
				findViewById<EditText>(R.id.phoneEdit)?.isEnabled = true
				findViewById<EditText>(R.id.phoneEdit)?.setText(userPhone)
		}.setPositiveButton(R.string.cancel) { _, _ ->
		}.create()

		// Keeps adapter.position current, because the OK handler reads the choice from the
		// adapter.
		countryPicker?.setOnItemSelectedListener(object : CenteredListView.OnItemSelectedListener {
			override fun onItemSelected(listView: CenteredListView, position: Int) {
				countryAdapter?.setCurrentPosition(position)
			}
		})

		// The same dialog instance is shown on every tap.
		findViewById<Button>(R.id.selectCodeButton)?.setOnClickListener { alertDialog.show() }

	}

	/**
	 * Email registration: shows a wait dialog and sends "reg" with the email, the user name and
	 * the password. It then reads the result code.
	 */
	private fun launchRegistrationTask() {
		activeRegistrationTask = coroutineScope.launch {
			var map : Map<String, String>?
			var i : Int?

			val waitDialog = SafeProgressDialog.show(this@SignupActivity, getString(R.string.loading), getString(R.string.wait))

			map = withContext(Dispatchers.Default){
				val params = HashMap<String, String>()

				params["email"] = findViewById<EditText>(R.id.email)?.text.toString()
				params["newusr"] = findViewById<EditText>(R.id.username)?.text.toString()
				params["password"] = findViewById<EditText>(R.id.passwd)?.text.toString()

				return@withContext try {
					ApiWrapper.requestAction("reg", params)
				} catch (e: Exception) {
					if (com.zenberel.utils.Log.LOG_ENABLED) {
						com.zenberel.utils.Log.e("Failed to register")
						e.printStackTrace()
					}
					val map : HashMap<String, String> = HashMap()
					map.put("code", "11")
					map.put("descr", getString(R.string.signup_failed))
					map
				}
			}

			waitDialog?.dismiss()

			// A missing response counts as an error, a missing code as success
			i = if (map == null) 99 else map["code"]?.toInt() ?: 0

			// Any positive code is a failure. Code 26 gives the name-taken message, marks the name
			// unavailable and focuses the name field. Code 28 gives the bad-password message. Any
			// other positive code, including the 11 from a thrown call, gives the generic failure.
			if (i > 0) {
				if (i == 26) {
					val un = findViewById<EditText>(R.id.username)?.text.toString()
					MessageBox.show(this@SignupActivity, R.string.error, String.format(getString(R.string.signup_failed_user_name), un))

					findViewById<TextView>(R.id.checkLoginNote)?.text = String.format(getString(R.string.signup_note1_unavailable), un)
					findViewById<TextView>(R.id.checkLoginNote)?.setTextColor(Color.RED)
					findViewById<EditText>(R.id.username)?.requestFocus()
				} else if (i == 28) {
					MessageBox.show(this@SignupActivity, R.string.error, R.string.signup_failed_bad_password)
				} else {
					MessageBox.show(this@SignupActivity, R.string.error, R.string.signup_failed)
				}
			} else {
				// On success, the non-cancelable dialog's OK saves the user name to
				// LoginPreference before it calls switchToLogin.
				val builder = AlertDialog.Builder(this@SignupActivity)
				builder.setCancelable(false)
				builder.setPositiveButton(R.string.ok) { dialog, id ->

					LoginPreference.instance.userName = findViewById<EditText>(R.id.username)?.text.toString()
					switchToLogin()
				}
				builder.setMessage(R.string.signup_success_message_email)
				builder.setTitle(R.string.signup_success_title)
				builder.create().show()
				logEvent("NPR_success_registration")
			}
		}
	}

	/**
	 * Phone registration step one: sends "reg" with the "+"-prefixed phone, the user name and the
	 * password. It does not inspect the result code. It always goes on to setphone, which decides
	 * whether the whole chain succeeded.
	 */
	private suspend fun launchRegPhoneTask() {
		var map : Map<String, String>?

		waitDialog = SafeProgressDialog.show(this@SignupActivity, getString(R.string.loading), getString(R.string.wait))

		map = withContext(Dispatchers.Default){
			val params = HashMap<String, String>()

			params["phone"] = "+" + findViewById<EditText>(R.id.phoneEdit)?.text.toString()
			params["newusr"] = findViewById<EditText>(R.id.username)?.text.toString()
			params["password"] = findViewById<EditText>(R.id.passwd)?.text.toString()

			return@withContext try {
				ApiWrapper.requestAction("reg", params)
			} catch (e: Exception) {
				if (com.zenberel.utils.Log.LOG_ENABLED) {
					com.zenberel.utils.Log.e("Failed to register")
					e.printStackTrace()
				}
				val map : HashMap<String, String> = HashMap()
				map.put("code", "11")
				map.put("descr", getString(R.string.signup_failed))
				map
			}
		}

		waitDialog?.dismiss()

		// If the call threw, the map has no session or usr, so both fields become null before
		// setphone runs.
		userSid = map?.get("session")
		userLogin = map?.get("usr")

		launchSetPhoneTask()
	}

	/**
	 * Phone registration step two: sends "setphone" with the Firebase phone, the uid as token, the
	 * session and the usr. The result code is read the same way as on the email path: no map gives
	 * 99 and a missing code gives 0. Only a code of 0 or less shows the success dialog.
	 */
	private suspend fun launchSetPhoneTask() {
		var map : Map<String, String>?
		var i : Int?

		waitDialog = SafeProgressDialog.show(this@SignupActivity, getString(R.string.loading), getString(R.string.wait))

		map = withContext(Dispatchers.Default){
			// Declared with String? values because any of the four fields may still be null here.
			val params = HashMap<String, String?>()

			params["phone"] = userPhone
			params["token"] = userUid
			params["sid"] = userSid
			params["usr"] = userLogin

			return@withContext try {
				ApiWrapper.requestAction("setphone", params)
			} catch (e: Exception) {
				if (com.zenberel.utils.Log.LOG_ENABLED) {
					com.zenberel.utils.Log.e("Failed to register")
					e.printStackTrace()
				}
				val map : HashMap<String, String> = HashMap()
				map.put("code", "11")
				map.put("descr", getString(R.string.signup_failed))
				map
			}
		}

		waitDialog?.dismiss()

		i = if (map == null) 99 else map["code"]?.toInt() ?: 0

		if (i > 0) {
			MessageBox.show(this@SignupActivity, R.string.error, R.string.signup_failed)
		} else {
			val builder = AlertDialog.Builder(this@SignupActivity)
			builder.setCancelable(false)
			// OK closes this activity.
			builder.setPositiveButton(R.string.ok) { dialog, id -> finish() }
			builder.setMessage(R.string.signup_success_message_phone1)
			builder.setTitle(R.string.signup_success_title)
			builder.create().show()
			logEvent("NPR_success_registration")
		}
	}

	// Restarts the user name availability check
	val r: Runnable = Runnable {
		activeCheckNameTask?.cancel()
		activeCheckNameTask = coroutineScope.launch {
			launchCheckNameTask()
		}
	}

	/**
	 * An inner class, so it can use the activity's layoutInflater. It also stores the position
	 * chosen in the picker for the OK handler.
	 */
	inner class Adapter(context: Context, objects: List<String>) : ArrayAdapter<String>(context, R.layout.year_list_cell, objects) {

		var position: Int = 0

		fun setCurrentPosition(position: Int) {
			this.position = position
		}

		/**
		 * Reuses convertView by casting it to StringListCell; otherwise it inflates
		 * string_list_cell. Either way it sets the cell's text to the item at this position.
		 */
		override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
			var view = convertView
			val holder: StringListCell
			if (view != null) {
				holder = view as StringListCell
			} else {
				holder = layoutInflater.inflate(R.layout.string_list_cell, null) as StringListCell
			}

			holder.setItem(getItem(position))
			return holder
		}
	}
}
