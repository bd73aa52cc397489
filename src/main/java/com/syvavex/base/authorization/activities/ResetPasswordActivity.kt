/*
 * Lets a user ask for a password recovery by giving a username plus either an email address or a
 * phone number, picked with a radio group that swaps which input is visible. The phone path adds a
 * country-code picker dialog: scrolling it records the index in the Adapter, and OK writes "+code"
 * into the phone field and shows a flag on the select-code button, whose drawable id is kept in
 * countryCodeImage and carried through saved instance state. Send validates the inputs and calls
 * launchRecovery, which runs a GET request off the main thread inside a Main-bound scope that
 * onDestroy cancels, then shows a dialog chosen by the JSON "code".
 */
package com.syvavex.base.authorization.activities

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import com.syvavex.base.BaseActivity
import com.syvavex.base.R
import com.syvavex.base.utils.CountriesCodeManager
import com.syvavex.base.utils.CountriesFlagManager
import com.syvavex.base.utils.StringListCell
import com.zenberel.utils.CenteredListView
import com.zenberel.utils.DIPConvertor
import com.zenberel.utils.InputStreamUtils
import com.zenberel.utils.MessageBox
import com.zenberel.utils.SafeProgressDialog

import java.net.URL
import java.net.URLEncoder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

class ResetPasswordActivity : BaseActivity() {
    override fun isAuthorizationRequires(): Boolean = false

    var countryPicker: CenteredListView? = null
    var countryAdapter: Adapter? = null
    /**
     * Drawable id of the flag now on the select-code button; 0 means nothing has been chosen, and
     * onRestoreInstanceState skips restoring in that case.
     */
    private var countryCodeImage: Int = 0
    /**
     * Bound to the main dispatcher so the code after withContext in launchRecovery can touch
     * dialogs; onDestroy cancels it.
     */
    private var scope = CoroutineScope(Dispatchers.Main)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.reset_password_activity)

        setResetRadioButtonGroup()

        val title = findViewById<TextView>(R.id.headerTitle)
        title.text = getString(R.string.recover_password_title)

        setOnClickListener()
        initPicker()
    }

    private fun setOnClickListener() {
        val closeButton = findViewById<Button>(R.id.buttonBack)
        closeButton.setOnClickListener {
            finish()
        }

        val updateButton = findViewById<Button>(R.id.sendRequest)
        updateButton.setOnClickListener {
            // The trim predicate strips leading and trailing spaces and control characters, so
            // input of only spaces counts as empty below.
            val username = findViewById<EditText>(R.id.usernameEditText)?.text.toString().trim { it <= ' ' }
            var contact: String? = null
            val radioGroup = findViewById<RadioGroup>(R.id.radioGroup)

            // A missing radio group, or any selection other than email, falls through to the phone
            // path.
            if (radioGroup != null && radioGroup.checkedRadioButtonId == R.id.emailRadioButton) {
                contact = findViewById<EditText>(R.id.emailEdit)?.text.toString().trim { it <= ' ' }

                if (TextUtils.isEmpty(username) || TextUtils.isEmpty(contact)) {
                    MessageBox.show(
                        this@ResetPasswordActivity,
                        R.string.error,
                        R.string.recover_password_fill_all_fields_email
                    )
                    return@setOnClickListener
                }

                launchRecovery(user = username, email = contact)

            } else {
                contact = findViewById<EditText>(R.id.phoneEdit)?.text.toString().trim { it <= ' ' }

                if (TextUtils.isEmpty(username) || TextUtils.isEmpty(contact)) {
                    MessageBox.show(
                        this@ResetPasswordActivity,
                        R.string.error,
                        R.string.recover_password_fill_all_fields_phone
                    )
                    return@setOnClickListener
                }

                // Removes every "+", not only a leading one, so "+44 20" is sent as "44 20".
                contact = contact.replace("+", "")
                launchRecovery(user = username, phone = contact)
            }
        }

    }

    private fun setResetRadioButtonGroup() {
        val radioGroup = findViewById<RadioGroup>(R.id.radioGroup)

        radioGroup?.setOnCheckedChangeListener { _, checkedtId ->
            if (checkedtId == R.id.emailRadioButton) {
                findViewById<RadioButton>(R.id.emailRadioButton).setTextColor(resources.getColor(R.color.text_white))
                findViewById<RadioButton>(R.id.phoneRadioButton).setTextColor(resources.getColor(R.color.text_black))
                findViewById<LinearLayout>(R.id.phoneEditBlock)?.visibility = View.GONE
                findViewById<EditText>(R.id.emailEdit)?.visibility = View.VISIBLE

            } else {
                findViewById<RadioButton>(R.id.emailRadioButton).setTextColor(resources.getColor(R.color.text_black))
                findViewById<RadioButton>(R.id.phoneRadioButton).setTextColor(resources.getColor(R.color.text_white))
                findViewById<EditText>(R.id.emailEdit)?.visibility = View.GONE
                findViewById<LinearLayout>(R.id.phoneEditBlock)?.visibility = View.VISIBLE
            }
        }

        findViewById<RadioButton>(R.id.emailRadioButton).setTextColor(resources.getColor(R.color.text_white))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Only the flag drawable id is saved; the phone text itself is left to the platform's view
        // state.
        outState.putInt("countryCodeImage", countryCodeImage)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)

        // getInt returns 0 when the key is absent, which the check below treats as "no flag
        // chosen".
        val drawable = savedInstanceState?.getInt("countryCodeImage") ?: 0

        if (drawable != 0) {
            countryCodeImage = drawable
            val phoneEditBlock = findViewById<LinearLayout>(R.id.phoneEditBlock)
            val selectCodeButton = phoneEditBlock.findViewById<ImageButton>(R.id.selectCodeButton)
            selectCodeButton?.setImageResource(drawable)
        }
    }

    /**
     * Builds the country dialog once and reuses it on every tap of the select-code button, so the
     * picker keeps its last scroll position between openings.
     */
    private fun initPicker() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        val view: View =
            LayoutInflater.from(this).inflate(R.layout.centered_list_layout, null)
        countryPicker = view.findViewById<CenteredListView>(R.id.yearPicker)

        val allCountries: List<String> = CountriesCodeManager.countryList()
        countryAdapter = Adapter(this, allCountries)
        countryPicker?.setAdapter(countryAdapter)
        countryPicker?.setCellHeight(DIPConvertor.dptopx(48))
        // The picker's index and the adapter's position both start at 0 so OK without scrolling
        // picks the first country.
        countryPicker?.selectedIndex = 0
        countryAdapter?.setCurrentPosition(0)
        countryPicker?.setInfinite(false)
        // With cancelable off, back and outside taps don't dismiss the dialog; only OK or Cancel
        // close it, and Cancel does nothing more.
        builder.setCancelable(false)
        builder.setView(view)

        val dialog = builder.setPositiveButton(
            R.string.ok, DialogInterface.OnClickListener { di, i ->
                setFlagAndNumberCountry()
            })
            .setNegativeButton(R.string.cancel, null)
            .create()

        // Each scroll-selection stores the index in the adapter, which setFlagAndNumberCountry
        // reads; the index changes even if the dialog is then cancelled.
        countryPicker?.onItemSelectedListener = object : CenteredListView.OnItemSelectedListener {
            override fun onItemSelected(view: CenteredListView, position: Int) {
                countryAdapter?.setCurrentPosition(position)
            }
        }

        val phoneEditBlock = findViewById<LinearLayout>(R.id.phoneEditBlock)
        val selectCodeButton = phoneEditBlock.findViewById<ImageButton>(R.id.selectCodeButton)
        selectCodeButton?.setOnClickListener {
            dialog.show()
        }
    }

    /**
     * Replaces the phone field with "+" and the code for the selected list entry; if getCode
     * yields "44", the field becomes "+44" and "+44" is also the flag key, falling back to
     * empty_flag when there is no key or no matching drawable.
     */
    private fun setFlagAndNumberCountry() {
        val selectedCountry = countryAdapter?.getItem(countryAdapter?.position ?: 0)
        val countryCode = "+" + CountriesCodeManager.getCode(selectedCountry)
        val phoneEdit = findViewById<EditText>(R.id.phoneEdit)
        phoneEdit?.setText(countryCode)

        // The USA entry has its own flag key, separate from the plain "+1" code
        val countryCodeForFlag = if (selectedCountry == "USA (+1)") "+1U" else countryCode
        val imageCode = CountriesFlagManager().getFlagCode(countryCodeForFlag)

        if (imageCode != null) {
            // getIdentifier returns 0 when no drawable has that name.
            val resId = resources.getIdentifier(imageCode, "drawable", packageName)

            if (resId != 0) {
                val phoneEditBlock = findViewById<LinearLayout>(R.id.phoneEditBlock)
                countryCodeImage = resId

                val selectCodeButton =
                    phoneEditBlock.findViewById<ImageButton>(R.id.selectCodeButton)
                selectCodeButton?.setImageResource(resId)
            } else {
                countryCodeImage = R.drawable.empty_flag

                val phoneEditBlock = findViewById<LinearLayout>(R.id.phoneEditBlock)
                val selectCodeButton =
                    phoneEditBlock.findViewById<ImageButton>(R.id.selectCodeButton)
                selectCodeButton?.setImageResource(countryCodeImage)
            }

        } else {
            countryCodeImage = R.drawable.empty_flag

            val phoneEditBlock = findViewById<LinearLayout>(R.id.phoneEditBlock)
            val selectCodeButton = phoneEditBlock.findViewById<ImageButton>(R.id.selectCodeButton)
            selectCodeButton?.setImageResource(R.drawable.empty_flag)
        }

    }

    /**
     * Exactly one of email or phone is expected; a non-null email selects the email request,
     * otherwise the phone one is used.
     */
    private fun launchRecovery(user: String, email: String? = null, phone: String? = null) {
        // Shown on the main thread before the request starts and dismissed when the coroutine
        // resumes.
        val progressDialog = SafeProgressDialog.show(
            this@ResetPasswordActivity,
            getString(R.string.loading),
            getString(R.string.wait)
        )
        val waitText: Int
        val requestUrl: String
        val requestPar: String?

        if (email != null) {
            // Error text used only for the server's "user or contact didn't match" code.
            waitText = R.string.recover_wrong_user_or_email
            requestUrl =
                "https://boardhub.example/cgi-bin/lostpwd.plx?usr=%s&email=%s&json=1"
            requestPar = email
        } else {
            waitText = R.string.recover_wrong_user_or_phone
            requestUrl =
                "https://boardhub.example/cgi-bin/lostpwd.plx?usr=%s&phone=%s&json=1"
            requestPar = phone
        }

        scope.launch {
            val errorNumber: Int = withContext(Dispatchers.Default) {
                try {
                    val url = String.format(requestUrl, URLEncoder.encode(user), URLEncoder.encode(requestPar))
                    // Only connect and read timeouts are set; the request method is the default
                    // GET.
                    val connection = URL(url).openConnection()
                    connection.connectTimeout = TWENTY_SECOND
                    connection.readTimeout = FORTY_SECOND

                    // Reads the whole body as text and parses it; a body without "code" makes
                    // getInt throw, landing in the catch below.
                    val json = JSONObject(InputStreamUtils.toString(connection.getInputStream()))

                    json.getInt("code")

                } catch (ex: Exception) {
                    ex.printStackTrace()
                    -1
                }
            }

            // Checked first because the dialog may already be gone by the time the request ends.
            if (progressDialog.isShowing) {
                progressDialog.dismiss()
            }
            // 0 means the password was restored, 101 means the user or contact didn't match
            when (errorNumber) {
                0 -> {
                    val builder = AlertDialog.Builder(this@ResetPasswordActivity)
                    // Title and message append the username and the contact value that was sent.
                    builder.setTitle("${getString(R.string.recover_password_restored_title)} $user")
                    builder.setMessage("${getString(R.string.recover_password_restored_message)} $requestPar")
                    // Confirming the success dialog closes this screen.
                    builder.setPositiveButton(R.string.ok, DialogInterface.OnClickListener { dialog, which ->
                        finish()
                    })
                    builder.show()
                }
                101 -> {
                    MessageBox.show(
                        this@ResetPasswordActivity,
                        R.string.error,
                        waitText
                    )
                }
                else -> {
                    MessageBox.show(
                        this@ResetPasswordActivity,
                        R.string.error,
                        R.string.recover_password_not_restored
                    )
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // After cancellation the coroutine stops at the end of withContext, so no dialog is shown
        // for a destroyed activity; the blocking request itself is not interrupted.
        scope.cancel()
    }

    /**
     * Backs the country picker and also remembers the last selected index, since the dialog's OK
     * handler only has access to this adapter.
     */
    inner class Adapter(context: Context, objects: List<String>) : ArrayAdapter<String>(
            context, R.layout.year_list_cell, objects
        ) {
        /**
         * Index of the last item reported by the picker's selection listener; read by
         * setFlagAndNumberCountry.
         */
        var position = 0
        fun setCurrentPosition(position: Int) {
            this.position = position
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses a recycled cell when one is passed in, otherwise inflates a new cell; either
            // way it is cast to StringListCell.
            val view = if (convertView != null) {
                convertView as StringListCell
            } else {
                layoutInflater
                    .inflate(R.layout.string_list_cell, null) as StringListCell
            }
            view.item = getItem(position)
            return view
        }
    }

    companion object {
        /**
         * Timeouts are in milliseconds: 40 s for reading the response and 20 s for connecting.
         */
        private const val FORTY_SECOND = 40000
        private const val TWENTY_SECOND = 20000
    }
}
