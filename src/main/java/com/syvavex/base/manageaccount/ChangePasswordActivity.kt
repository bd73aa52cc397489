/*
 * Lets a signed-in user change their password. A submit click launches a coroutine that validates
 * the new and confirmation fields and shows a progress dialog. It then sends a "change_password"
 * request off the main thread. On success the activity finishes with RESULT_OK and a refresh flag,
 * and otherwise it shows an error. The "noPass" extra decides whether the old-password field is
 * hidden and whether it is sent. The scope is cancelled in onDestroy, so a pending submit is
 * cancelled along with the activity.
 */
package com.syvavex.base.manageaccount

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button

import com.syvavex.base.BaseActivity
import com.syvavex.base.R
import com.syvavex.base.httpserver.ApiWrapper
import com.syvavex.base.httpserver.HTTPClient
import com.zenberel.utils.MessageBox
import com.zenberel.utils.SafeProgressDialog

import kotlinx.android.synthetic.main.change_password_layout.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChangePasswordActivity : BaseActivity() {

    /**
     * The Main dispatcher makes the work after withContext, such as dialogs, results and finish,
     * run on the UI thread.
     */
    val scope = CoroutineScope(Dispatchers.Main)
    /**
     * This is set in onCreate. "1" hides the old-password field, and oldPassword is sent only when
     * the value is exactly "0".
     */
    private lateinit var noPassword: String


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.change_password_layout)
        setOnClickListener()
        setNoPassParam()
    }

    private fun setNoPassParam() {
        // Missing extras or a missing key both give "0".
        noPassword = intent.extras?.getString("noPass", "0") ?: "0"
        if (noPassword == "1")
            oldPasswordEdit.visibility = View.GONE
    }

    override fun isAuthorizationRequires(): Boolean {
        return true
    }

    private fun setOnClickListener() {
        findViewById<Button>(R.id.submitButton).setOnClickListener {

            scope.launch {
                startSubmitButtonAction(
                    oldPasswordEdit?.text.toString(),
                    newPasswordEdit?.text.toString()
                )
            }
        }

        findViewById<Button>(R.id.buttonBack).setOnClickListener {
            finish()
        }

    }

    suspend fun startSubmitButtonAction(oldPassword: String, newPassword: String) {
        // Only the new and confirmation fields are checked, and no request is sent if either check
        // fails.
        if (!checkWithOutOldPassword()) {
            return
        }
        val dialog = SafeProgressDialog.show(this, null, getString(R.string.wait));
        var response: Map<String, String>? = null
        // Any exception from the request becomes a null response, which leads to the generic
        // try-again message.
        response = withContext(Dispatchers.Default) {
            val params = HashMap<String, String>()
            params["usr"] = HTTPClient.getInstance().user
            params["sid"] = HTTPClient.getInstance().session
            if(noPassword == "0")
                params["oldPassword"] = oldPassword
            params["newPassword"] = newPassword
            // The same value fills both fields because the confirmation was already matched
            // locally.
            params["newPassword2"] = newPassword
            try {
                ApiWrapper.requestAction("change_password", params)
            } catch (exception: Exception) {
                null
            }
        }
        // The dialog is dismissed before either outcome is handled.
        dialog?.dismiss()
        if (response != null) {
            // A "code" of 0 means success. A missing code gives null, which is not 0, so it shows
            // the server's "descr" as the error.
            if (response["code"]?.toInt() == 0) {
                startManageAccountActivity()
            } else {
                MessageBox.show(
                    this@ChangePasswordActivity,
                    R.string.error,
                    response["descr"]
                )
            }
        } else {
            MessageBox.show(
                this@ChangePasswordActivity,
                R.string.error,
                R.string.try_again
            )
        }
    }

    private fun startManageAccountActivity() {
        // The intent is returned to the caller as result data and is not started. The extra asks
        // the caller to refresh.
        val intent = Intent(this, ManageAccountActivity::class.java)
        intent.putExtra("EXTRA_ACTIVITY_REFRESH", true)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }


    private fun checkWithOutOldPassword(): Boolean {
        // A null view counts as not empty here.
        if (newPasswordEdit?.text?.isEmpty() == true || confirmNewPasswordEdit?.text?.isEmpty() == true) {
            MessageBox.show(this, R.string.error, R.string.change_password_error1)
            return false
        }

        if (newPasswordEdit?.text.toString() != confirmNewPasswordEdit?.text.toString()) {
            MessageBox.show(this, R.string.error, R.string.change_password_error2)
            return false
        }
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
    }


}
