/*
 * Confirms a signed-up account by email or by phone through one shared input field. A radio group
 * switches that field and the visible blocks between the two modes. In email mode, submitting runs
 * a background "resend_code" server request and maps the numeric reply code to a message. In phone
 * mode, the typed number is sent to Firebase phone verification, whose onCodeSent callback stores
 * a verification id. Submitting the SMS code then signs in with Firebase, and on success
 * SetPhoneTask posts the verified phone number and uid to the server through "setphone". The code
 * must therefore be requested before submitting, because submitButtonClick refuses to verify while
 * mVerificationId is still null.
 */
package com.syvavex.base.authorization.activities

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.os.AsyncTask
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import com.syvavex.base.BaseActivity
import com.syvavex.base.R
import com.syvavex.base.httpserver.ApiWrapper
import com.syvavex.base.httpserver.HTTPClient
import com.syvavex.base.utils.CountriesCodeManager
import com.syvavex.base.utils.StringListCell
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskExecutors
import com.google.firebase.FirebaseException
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import com.zenberel.utils.CenteredListView
import com.zenberel.utils.DIPConvertor
import com.zenberel.utils.Log
import com.zenberel.utils.MessageBox
import com.zenberel.utils.SafeProgressDialog

import java.util.concurrent.TimeUnit

class ConfirmSignupActivity : BaseActivity() {
    /**
     * initPicker creates the picker and its adapter once; the picker dialog's callbacks read them
     * later to resolve the chosen country.
     */
    var countryPicker: CenteredListView? = null
    var countryAdapter: Adapter? = null
    private var username: String? = null
    private var userLogin: String? = null
    private var userSid: String? = null
    /**
     * Holds the country code written by the picker's OK button, and is later overwritten by the
     * Firebase user's verified number; SetPhoneTask sends it as "phone".
     */
    private var userPhone: String? = null
    /**
     * Set only after a successful Firebase sign-in, and sent by SetPhoneTask under the "token"
     * key.
     */
    private var userUid: String? = null
    /**
     * Created just before credential verification and executed only from the sign-in success
     * callback, so the server request runs only after Firebase accepts the code.
     */
    private var setPhoneTask: SetPhoneTask? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.confirm_signup_layout)
        // Hides the mode-specific controls, so nothing past the radio group shows until a mode is
        // checked.
        setButtonVisibility()
        // signInWithPhoneAuthCredential calls through mAuth with a safe call, so this must be
        // assigned before any code is submitted.
        mAuth = FirebaseAuth.getInstance()
        val intent = intent
        if (intent != null) {
            val extras = intent.extras
            if (extras != null) {
                extras.getString("noPass", "0")
            }
        }
        val serverInterface = HTTPClient.getInstance()
        username = serverInterface.user
        setOnClickListener()
        initPicker()
    }

    private fun setOnClickListener() {
        val confirmGroup = findViewById<RadioGroup>(R.id.confirmGroup)
        // Both branches reconfigure the same confirmEditText, so switching modes always clears
        // whatever was typed in the other mode.
        confirmGroup?.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
                if (checkedId == R.id.emailRadioButton) {
                    val metrics = resources.displayMetrics
                    // Converts 60 dp to pixels, rounding to the nearest pixel; at density 2.0 it
                    // gives 120 + 0.5 = 120.5, which truncates to 120 px, leaving room for the
                    // label in front of the field.
                    val padding = (60 * metrics.density + 0.5f).toInt()
                    val desc = findViewById<TextView>(R.id.confirmTextView)
                    desc?.setText(R.string.vip_signup_email1)
                    val editText = findViewById<EditText>(R.id.confirmEditText)
                    editText?.setPadding(padding, 0, 0, 0)
                    val editText1 = findViewById<EditText>(R.id.confirmEditText)
                    editText1?.setText("")
                    val editText2 = findViewById<EditText>(R.id.confirmEditText)
                    editText2?.inputType = InputType.TYPE_CLASS_TEXT
                    val editText3 = findViewById<EditText>(R.id.confirmEditText)
                    editText3?.isEnabled = true
                    val frameLayout = findViewById<FrameLayout>(R.id.confirmFrameLayout)
                    frameLayout?.visibility = View.VISIBLE
                    val button = findViewById<Button>(R.id.confirmButton)
                    button?.visibility = View.VISIBLE
                    val phoneBlock = findViewById<LinearLayout>(R.id.phoneBlock)
                    phoneBlock?.visibility = View.GONE
                    val button2 = findViewById<Button>(R.id.selectCodeButton)
                    button2?.visibility = View.GONE
                } else if (checkedId == R.id.phoneRadioButton) {
                    val metrics = resources.displayMetrics
                    // A smaller 20 dp inset is used here because the label is only "+"; at density
                    // 3.0 it gives 60.5, which becomes 60 px.
                    val padding = (20 * metrics.density + 0.5f).toInt()
                    val desc = findViewById<TextView>(R.id.confirmTextView)
                    // The visible "+" matches the "+" that the submit-code handler prepends, so
                    // the user types digits only.
                    desc?.text = "+"
                    val editText = findViewById<EditText>(R.id.confirmEditText)
                    editText?.setPadding(padding, 0, 0, 0)
                    val editText1 = findViewById<EditText>(R.id.confirmEditText)
                    editText1?.setText("")
                    val editText2 = findViewById<EditText>(R.id.confirmEditText)
                    editText2?.inputType = InputType.TYPE_CLASS_PHONE
                    val editText3 = findViewById<EditText>(R.id.confirmEditText)
                    editText3?.isEnabled = true
                    val frameLayout = findViewById<FrameLayout>(R.id.confirmFrameLayout)
                    frameLayout?.visibility = View.VISIBLE
                    val button = findViewById<Button>(R.id.confirmButton)
                    button?.visibility = View.VISIBLE
                    val phoneBlock = findViewById<LinearLayout>(R.id.phoneBlock)
                    phoneBlock?.visibility = View.VISIBLE
                    val button2 = findViewById<Button>(R.id.selectCodeButton)
                    button2?.visibility = View.VISIBLE
                }
            }
        })
        val button = findViewById<Button>(R.id.submitCodeButton)
        button?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val confirmEditText = findViewById<EditText>(R.id.confirmEditText)
                // The "+" prefix is shown as a label, so it is prepended to the typed number
                var phone = "+" + confirmEditText?.text.toString()
                if (phone.isNotEmpty()) {
                    val s = phone.substring(0, 1)
                    if (s == "+") {
                        // Only starts verification; the SMS code and the verification id arrive
                        // later through the callbacks in sendVerificationCode.
                        sendVerificationCode(phone)
                    } else {
                        MessageBox.show(this@ConfirmSignupActivity, R.string.error, R.string.number_format)
                    }
                } else {
                    MessageBox.show(this@ConfirmSignupActivity, R.string.error, R.string.confirm_phone_error)
                }
            }
        })
    }

    private fun setButtonVisibility() {
        val btn = findViewById<Button>(R.id.selectCodeButton)
        btn?.visibility = View.GONE
        val layout = findViewById<FrameLayout>(R.id.confirmFrameLayout)
        layout?.visibility = View.GONE
        val phoneLayout = findViewById<LinearLayout>(R.id.phoneBlock)
        phoneLayout?.visibility = View.GONE
        val button = findViewById<Button>(R.id.confirmButton)
        button?.visibility = View.GONE
    }

    fun cancelButtonClick(v: View?) {
        finish()
    }

    /**
     * Shared submit handler: it first rejects an empty input field, then branches on the checked
     * radio button, and does nothing if no mode is checked.
     */
    fun submitButtonClick(view: View?) {
        val confirmEditText = findViewById<EditText>(R.id.confirmEditText)
        val email = confirmEditText?.text.toString()
        if (email.isEmpty()) {
            MessageBox.show(this, R.string.error, R.string.vip_signup_validation)
            return
        }
        // The task is built on every call, but it is executed only in email mode; in phone mode it
        // is discarded.
        val task = object : AsyncTask<Void?, Void?, Map<String, String>?>() {
            private var dialog: ProgressDialog? = null
            private var message: String? = null
            override fun onPreExecute() {
                super.onPreExecute()
                dialog = SafeProgressDialog.show(this@ConfirmSignupActivity, getString(R.string.wait), null)
            }

            // A failing request leaves map null and keeps the exception text in message, so
            // onPostExecute sees null and falls back to its default code.
            override fun doInBackground(vararg params: Void?): Map<String, String>? {
                var map: Map<String, String>? = null
                val args: MutableMap<String, String> = HashMap()
                val confirmEditText = findViewById<EditText>(R.id.confirmEditText)
                args["email"] = confirmEditText?.text.toString()
                try {
                    map = ApiWrapper.requestAction("resend_code", args)
                } catch (e: Exception) {
                    message = e.message
                }
                return map
            }

            override fun onPostExecute(result: Map<String, String>?) {
                super.onPostExecute(result)
                if (dialog != null) dialog!!.dismiss()
                // The default of 99 sends a null result or a missing "code" to the else branch.
                // For example, "0" shows success, "18" reports a wrong code, and "5" or the
                // default 99 reports a wrong email.
                var response = 99
                if (result != null && result.get("code") != null) response = result["code"]!!.toInt()
                when (response) {
                    0 -> {
                        // message is replaced with the success text, and the dialog cannot be
                        // cancelled, so the activity closes only when OK is pressed.
                        message = getString(R.string.confirm_signup_complete1)
                        val dialog = AlertDialog.Builder(this@ConfirmSignupActivity)
                        dialog.setCancelable(false)
                        dialog.setPositiveButton(R.string.ok, object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, which: Int) {
                                finish()
                            }
                        }).setMessage(message).setTitle(R.string.success).create().show()
                    }
                    18 -> {
                        MessageBox.show(this@ConfirmSignupActivity, R.string.error, R.string.confirm_email_error_wrong_code)
                    }
                    else -> {
                        MessageBox.show(this@ConfirmSignupActivity, R.string.error, R.string.change_email_error_wrong_email)
                    }
                }
            }
        }
        val radioGroup = findViewById<RadioGroup>(R.id.confirmGroup)
        if (radioGroup != null && radioGroup.checkedRadioButtonId == R.id.emailRadioButton) {
            task.execute()
        } else if (radioGroup != null && radioGroup.checkedRadioButtonId == R.id.phoneRadioButton) {
            val codeEditText = findViewById<EditText>(R.id.confirmCodeEditText)
            val code = codeEditText?.text.toString()
            // Both the typed SMS code and the id stored by onCodeSent are required; without them
            // the captcha error is shown and Firebase is not called.
            if (code.isNotEmpty() && mVerificationId != null) {
                // A fresh SetPhoneTask is created for each attempt, because an AsyncTask instance
                // can be executed only once.
                setPhoneTask = SetPhoneTask()
                verifyVerificationCode(code)
            } else MessageBox.show(this, R.string.error, R.string.signup_reg_captcha_error)
        }
    }

    private var mAuth: FirebaseAuth? = null
    private var mVerificationId: String? = null
    private fun sendVerificationCode(mobile: String) {
        // Requests an SMS for the number with a 60-second timeout, and runs the callbacks on the
        // main thread so they can touch views directly.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(mobile, 60, TimeUnit.SECONDS, TaskExecutors.MAIN_THREAD, object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            // Fires when Firebase obtains the code without the user typing it; it only fills the
            // code field, so the user still has to press submit.
            override fun onVerificationCompleted(phoneAuthCredential: PhoneAuthCredential) {
                val code = phoneAuthCredential.smsCode
                if (code != null) {
                    val codeEt = findViewById<EditText>(R.id.confirmCodeEditText)
                    codeEt?.setText(code)
                }
            }

            override fun onVerificationFailed(e: FirebaseException) {
                Toast.makeText(this@ConfirmSignupActivity, e.message, Toast.LENGTH_LONG).show()
            }

            // Stores the verification id that verifyVerificationCode needs; until this fires,
            // phone-mode submission is refused.
            override fun onCodeSent(img: String, forceResendToken: PhoneAuthProvider.ForceResendingToken) {
                super.onCodeSent(img, forceResendToken)
                mVerificationId = img
                MessageBox.show(this@ConfirmSignupActivity, R.string.success, R.string.confirm_code_send)
            }
        })
    }

    private fun verifyVerificationCode(code: String?) {
        // Pairs the stored verification id with the typed code; submitButtonClick has already
        // checked both, so code is non-null here.
        val credential = PhoneAuthProvider.getCredential(mVerificationId
                ?: "", code!!)
        signInWithPhoneAuthCredential(credential)
    }

    private fun signInWithPhoneAuthCredential(credential: PhoneAuthCredential) {
        // Passing the activity scopes the listener to it, so the completion callback is dropped if
        // the activity stops before sign-in finishes.
        mAuth?.signInWithCredential(credential)?.addOnCompleteListener(this, object : OnCompleteListener<AuthResult?> {
            override fun onComplete(task: Task<AuthResult?>) {
                if (task.isSuccessful) {
                    val authResult = task.result
                    val firebaseUser = authResult?.user
                    // Replaces the picker's country code with the full number Firebase verified,
                    // which is the value SetPhoneTask sends.
                    userPhone = firebaseUser?.phoneNumber
                    userUid = firebaseUser?.uid
                    if (setPhoneTask != null) setPhoneTask!!.execute()
                } else MessageBox.show(this@ConfirmSignupActivity, R.string.error, R.string.signup_captcha_error)
            }
        })
    }

    /**
     * Posts the Firebase-verified phone and uid to the server, showing a wait dialog for the
     * duration of the request.
     */
    inner class SetPhoneTask : AsyncTask<Void?, Void?, Map<String, String?>?>() {
        var waitDialog: ProgressDialog? = null
        override fun onPreExecute() {
            super.onPreExecute()
            waitDialog = SafeProgressDialog.show(this@ConfirmSignupActivity, getString(R.string.loading),
                    getString(R.string.wait))
        }

        /**
         * Clears the activity's reference so a cancelled task is not kept around.
         */
        override fun onCancelled() {
            super.onCancelled()
            if (waitDialog != null) waitDialog!!.dismiss()
            setPhoneTask = null
        }

        override fun doInBackground(vararg p0: Void?): Map<String, String?>? {
            var result: Map<String, String?>?
            val args = HashMap<String, String?>()
            // Either value may be null if the Firebase user lacks it; the map's value type allows
            // this.
            args["phone"] = userPhone
            args["token"] = userUid
            try {
                result = ApiWrapper.requestAction("setphone", args)
            } catch (e: Exception) {
                if (Log.LOG_ENABLED) {
                    Log.e("Failed to register")
                    e.printStackTrace()
                }
                // Fallback error response when the request fails
                val fallback = HashMap<String, String?>()
                // On any exception, a synthetic failure map with code "11" is returned, so
                // onPostExecute takes its usual non-zero path and needs no separate exception
                // handling.
                fallback["code"] = "11"
                fallback["descr"] = getString(R.string.signup_failed)
                result = fallback
            }
            return result
        }

        override fun onPostExecute(result: Map<String, String?>?) {
            super.onPostExecute(result)
            if (waitDialog != null) waitDialog!!.dismiss()
            // A null result, a missing or non-numeric code, or any value other than 0 all show the
            // failure message; " 0 " succeeds after trimming.
            if (result?.get("code")?.trim()?.toIntOrNull() != 0) {
                MessageBox.show(this@ConfirmSignupActivity, R.string.error, R.string.signup_failed)
                return
            }
            // The success dialog cannot be dismissed by back or outside taps; only its OK button
            // closes it, and that finishes the activity.
            val dialog = AlertDialog.Builder(this@ConfirmSignupActivity)
            dialog.setCancelable(false)
            dialog.setPositiveButton(R.string.ok, object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    finish()
                }
            })
                    .setMessage(R.string.confirm_signup_complete).setTitle(R.string.signup_success_title).create().show()
        }
    }

    /**
     * Builds the country dialog once, at creation; later presses of selectCodeButton reuse the
     * same dialog and picker.
     */
    private fun initPicker() {
        val b = AlertDialog.Builder(this)
        val inflater = LayoutInflater.from(this)
        val view = inflater.inflate(R.layout.centered_list_layout, null)
        countryPicker = view.findViewById<CenteredListView>(R.id.yearPicker)
        val years = CountriesCodeManager.countryList()
        countryAdapter = Adapter(this, years)
        // Each picker row is 48 dp tall, converted to pixels by DIPConvertor.
        countryPicker!!.setAdapter(countryAdapter)
        countryPicker!!.cellHeight = DIPConvertor.dptopx(48)
        // The picker and the adapter both start at index 0, so pressing OK without scrolling picks
        // the first country in the list.
        countryPicker!!.setSelectedIndex(0)
        countryAdapter?.setCurrentPosition(0)
        countryPicker!!.isInfinite = false
        b.setCancelable(false)
        b.setView(view)
        // The negative slot carries the OK label and applies the choice, while the positive slot
        // is labelled cancel and does nothing.
        b.setNegativeButton(R.string.ok, object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                val button = findViewById<Button>(R.id.selectCodeButton)
                // Reads the position recorded by onItemSelected, falling back to 0 if the adapter
                // is null.
                button?.text = countryAdapter?.getItem(countryAdapter?.currentPoition ?: 0)
                // The button's new text is passed to CountriesCodeManager.getCode, and the result
                // is stored in userPhone and also placed in the input field.
                userPhone = CountriesCodeManager.getCode(findViewById<Button>(R.id.selectCodeButton)?.text.toString())
                val editText = findViewById<EditText>(R.id.confirmEditText)
                editText?.isEnabled = true
                editText?.setText(userPhone)
            }
        }).setPositiveButton(R.string.cancel, null)
        val dialog = b.create()
        countryPicker!!.setOnItemSelectedListener(object : CenteredListView.OnItemSelectedListener {
            override fun onItemSelected(listView: CenteredListView, position: Int) {
                countryAdapter?.setCurrentPosition(position)
            }
        })
        val button = findViewById<Button>(R.id.selectCodeButton)
        button?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                dialog.show()
            }
        })
    }

    /**
     * Keeps track of the currently selected index in currentPoition, because the picker reports
     * selection only through its listener.
     */
    inner class Adapter(context: Context, objects: List<String>) : ArrayAdapter<String>(context, R.layout.year_list_cell, objects) {
        var currentPoition = 0
        fun setCurrentPosition(pos: Int) {
            currentPoition = pos
        }

        /**
         * Reuses convertView when present and otherwise inflates string_list_cell, so every row is
         * a StringListCell filled with that position's country string.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var cell: StringListCell
            if (convertView != null) {
                cell = convertView as StringListCell
            } else {
                val inflater = layoutInflater
                cell = inflater.inflate(R.layout.string_list_cell, null) as StringListCell
            }
            cell.setItem(getItem(position))
            return cell
        }
    }

    /**
     * Returns true, reporting to BaseActivity that this screen requires authorization.
     */
    override fun isAuthorizationRequires(): Boolean = true
}
