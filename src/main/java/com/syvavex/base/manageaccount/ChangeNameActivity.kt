/*
 * Lets a signed-in user edit their first and last name. The fields start from the intent's extras.
 * On Submit, both values are trimmed and, when neither is empty, passed to submitAccountChange
 * under the "change_name" action with the keys first_name and last_name. The work runs in a
 * main-thread coroutine scope that is cancelled when the screen is destroyed.
 */
package com.syvavex.base.manageaccount

import android.os.Bundle
import android.text.TextUtils
import android.widget.Button
import android.widget.EditText

import com.syvavex.base.BaseActivity
import com.syvavex.base.R
import com.zenberel.utils.MessageBox

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Changes the account's real name (first and last name); on success the account screen is asked
 * to refresh.
 */
class ChangeNameActivity : BaseActivity() {

    val scope = CoroutineScope(Dispatchers.Main)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.change_name_layout)

        // A missing extra yields null, which TextView.setText treats as empty text, so the field
        // starts blank.
        findViewById<EditText>(R.id.firstNameEdit).setText(intent.getStringExtra(ManageAccountActivity.EXTRA_FIRSTNAME))
        findViewById<EditText>(R.id.lastNameEdit).setText(intent.getStringExtra(ManageAccountActivity.EXTRA_LASTNAME))

        findViewById<Button>(R.id.submitButton).setOnClickListener {
            scope.launch {
                // The fields are read at tap time, not when the listener is set, so edits made
                // after onCreate are the ones submitted.
                submit(
                    findViewById<EditText>(R.id.firstNameEdit).text.toString().trim(),
                    findViewById<EditText>(R.id.lastNameEdit).text.toString().trim()
                )
            }
        }
        findViewById<Button>(R.id.buttonBack).setOnClickListener {
            finish()
        }
    }

    override fun isAuthorizationRequires(): Boolean = true

    private suspend fun submit(firstName: String, lastName: String) {
        // A name of only spaces was trimmed to empty by the caller, so it is rejected here and
        // nothing is sent.
        if (TextUtils.isEmpty(firstName) || TextUtils.isEmpty(lastName)) {
            MessageBox.show(this, getString(R.string.error), "Please, enter your first and last name")
            return
        }
        submitAccountChange("change_name", hashMapOf("first_name" to firstName, "last_name" to lastName))
    }

    override fun onDestroy() {
        super.onDestroy()
        // A submit still in flight must not show dialogs or finish after destruction.
        scope.cancel()
    }
}
