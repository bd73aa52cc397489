package com.syvavex.base.manageaccount

import android.os.Bundle
import android.widget.Button
import android.widget.EditText

import com.syvavex.base.BaseActivity
import com.syvavex.base.R
import com.zenberel.utils.MessageBox

import java.util.regex.Pattern

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Changes the account's e-mail address; on success the account screen is asked to refresh.
 */
class ChangeEmailActivity : BaseActivity() {

    /**
     * Runs on the main thread so submit can show dialogs and update views; cancelled in onDestroy.
     */
    val scope = CoroutineScope(Dispatchers.Main)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.change_email_layout)

        findViewById<EditText>(R.id.emailEdit).setText(intent.getStringExtra(ManageAccountActivity.EXTRA_EMAIL))

        findViewById<Button>(R.id.submitButton).setOnClickListener {
            scope.launch {
                // The text is read when the tap is handled and trimmed, so spaces around the
                // address neither fail the check nor reach the server.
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
        submitAccountChange("change_email", hashMapOf("email" to email))
    }

    override fun onDestroy() {
        super.onDestroy()
        // A submit still in flight must not show dialogs or finish after destruction.
        scope.cancel()
    }
}
