package com.syvavex.base.manageaccount

import android.app.Activity
import android.content.Intent

import com.syvavex.base.R
import com.syvavex.base.httpserver.ApiWrapper
import com.zenberel.utils.MessageBox
import com.zenberel.utils.SafeProgressDialog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sends one account change to the account API; on success the screen finishes and asks the account
 * screen to refresh, otherwise the server's reason is shown.
 */
internal suspend fun Activity.submitAccountChange(action: String, params: HashMap<String, String>) {
    val dialog = SafeProgressDialog.show(this, null, getString(R.string.wait))
    // Any exception becomes a null response, shown as a generic try-again error.
    val response = withContext(Dispatchers.Default) {
        try {
            ApiWrapper.requestAction(action, params)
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
