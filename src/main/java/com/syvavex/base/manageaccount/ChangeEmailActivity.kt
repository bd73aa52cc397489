package com.syvavex.base.manageaccount

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText

import com.syvavex.base.BaseActivity
import com.syvavex.base.R
import com.syvavex.base.httpserver.ApiWrapper
import com.zenberel.utils.MessageBox
import com.zenberel.utils.SafeProgressDialog

import java.util.regex.Pattern

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Changes the account's e-mail address; on success the account screen is asked to refresh.
 */
class ChangeEmailActivity : BaseActivity() {

    val scope = CoroutineScope(Dispatchers.Main)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.change_email_layout)

        findViewById<EditText>(R.id.emailEdit).setText(intent.getStringExtra(ManageAccountActivity.EXTRA_EMAIL))

        findViewById<Button>(R.id.submitButton).setOnClickListener {
            scope.launch {
                submit(findViewById<EditText>(R.id.emailEdit).text.toString().trim())
            }
        }
        findViewById<Button>(R.id.buttonBack).setOnClickListener {
            finish()
        }
    }

    override fun isAuthorizationRequires(): Boolean = true

    private suspend fun submit(email: String) {
        // The same loose check as the contact form: something, "@", something, ".", something.
        if (!Pattern.compile(".+\\@.+\\..+").matcher(email).find()) {
            MessageBox.show(this, R.string.error, R.string.change_email_error_wrong_email)
            return
        }
        val dialog = SafeProgressDialog.show(this, null, getString(R.string.wait))
        // Any exception becomes a null response, shown as a generic try-again error.
        val response = withContext(Dispatchers.Default) {
            val params = HashMap<String, String>()
            params["email"] = email
            try {
                ApiWrapper.requestAction("change_email", params)
            } catch (exception: Exception) {
                null
            }
        }
        dialog?.dismiss()
        if (response == null) {
            MessageBox.show(this, R.string.error, R.string.try_again)
        } else if (response["code"]?.toInt() == 0) {
            val result = Intent()
            result.putExtra(ManageAccountActivity.EXTRA_ACTIVITY_REFRESH, true)
            setResult(Activity.RESULT_OK, result)
            finish()
        } else {
            MessageBox.show(this, R.string.error, response["descr"])
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // A submit still in flight must not show dialogs or finish after destruction.
        scope.cancel()
    }
}
