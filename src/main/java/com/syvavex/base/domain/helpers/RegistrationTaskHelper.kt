/*
 * Registers a user by email or by phone through ApiWrapper, checks whether a name is available,
 * and turns each server reply map into a numeric code. That code chooses between a message box and
 * the callback. Each request runs on Dispatchers.Default. Any exception from ApiWrapper is
 * replaced by a local reply with code "11", so the parsing below has a map unless ApiWrapper
 * returns null. The phone path makes two calls in order: launchRegPhoneTask opens the wait dialog
 * and passes the reply's session and user fields to launchSetPhoneTask, which closes that same
 * dialog.
 */
package com.syvavex.base.domain.helpers

import android.app.Activity
import android.app.ProgressDialog

import com.syvavex.base.R
import com.syvavex.base.httpserver.ApiWrapper
import com.zenberel.utils.Log
import com.zenberel.utils.MessageBox
import com.zenberel.utils.SafeProgressDialog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RegistrationTaskHelper(private val activity: Activity) {

    /**
     * Shared by launchRegPhoneTask, which stores the dialog, and launchSetPhoneTask, which
     * dismisses it. The email path keeps its dialog in a local instead.
     */
    private var waitDialog: ProgressDialog? = null

    suspend fun launchRegistrationTask(
        email: String,
        userName: String,
        passwd: String,
        callback: (resultCode: Int) -> Unit
    ) {
        val dialog =
            SafeProgressDialog.show(activity, activity.getString(R.string.loading), activity.getString(R.string.wait))
        val res = withContext(Dispatchers.Default) {
            val params: MutableMap<String, String> = HashMap()
            params["email"] = email
            params["newusr"] = userName
            params["password"] = passwd
            return@withContext try {
                ApiWrapper.requestAction("reg", params)
            } catch (e: Exception) {
                if (Log.LOG_ENABLED) {
                    Log.e("Failed to register")
                    e.printStackTrace()
                }
                // The local reply keeps the branching below the same for thrown requests. Code
                // "11" parses to a value above zero, so it ends in the generic signup_failed
                // message box.
                val result: MutableMap<String, String?> =
                    HashMap()
                result["code"] = "11"
                result["descr"] = activity.getString(R.string.signup_failed)
                result
            }
        }
        dialog?.dismiss()
        // 99 when there is no response at all, 0 when the response carries no code
        val errorCode = if (res == null) 99 else (res["code"]?.let {
            Integer.parseInt(it)
        } ?: 0)
        // Only codes above zero count as failures. For example, a reply with code "0" or with no
        // code gives 0 and invokes callback(0), while "28" shows the bad-password message.
        if (errorCode > 0) {
            // Among failures, only code 26 reaches the callback. Code 28 and every other positive
            // code show a message box and return without invoking it.
            when (errorCode) {
                26 -> {
                    MessageBox.show(
                        activity,
                        R.string.error,
                        String.format(activity.getString(R.string.signup_failed_user_name), userName)
                    )
                    callback.invoke(26)
                }
                28 -> MessageBox.show(
                    activity,
                    R.string.error,
                    R.string.signup_failed_bad_password
                )
                else -> MessageBox.show(
                    activity,
                    R.string.error,
                    R.string.signup_failed
                )
            }
        } else {
            callback.invoke(0)
        }
    }

    suspend fun launchRegPhoneTask(
        phone: String,
        userName: String,
        passwd: String,
        uid: String,
        callback: () -> Unit
    ) {
        waitDialog =
            SafeProgressDialog.show(activity, activity.getString(R.string.loading), activity.getString(R.string.wait))

        val res = withContext(Dispatchers.Default) {
            val params: MutableMap<String, String> =
                HashMap()
            params["phone"] = phone
            params["newusr"] = userName
            params["password"] = passwd
            try {
                ApiWrapper.requestAction("reg", params)
            } catch (e: Exception) {
                if (Log.LOG_ENABLED) {
                    Log.e("Failed to register")
                    e.printStackTrace()
                }
                val result: MutableMap<String, String?> =
                    HashMap()
                result["code"] = "11"
                result["descr"] = activity.getString(R.string.signup_failed)
                result
            }
        }
        // Runs whether or not registration succeeded. If res is null, both session and user are
        // passed as null.
        launchSetPhoneTask(
            phone,
            uid,
            res?.let { it["session"] },
            res?.let { it["usr"] },
            callback
        )
    }

    private suspend fun launchSetPhoneTask(
        userPhone: String?,
        userUid: String?,
        userSid: String?,
        userLogin: String?,
        callback: () -> Unit
    ) {
        // The map accepts null values because each argument may come from a missing reply entry.
        val res = withContext(Dispatchers.Default) {
            val params: MutableMap<String, String?> =
                HashMap()
            params["phone"] = userPhone

            params["token"] = userUid
            params["sid"] = userSid
            params["usr"] = userLogin
            try {
                ApiWrapper.requestAction("setphone", params)
            } catch (e: Exception) {
                if (Log.LOG_ENABLED) {
                    Log.e("Failed to register")
                    e.printStackTrace()
                }
                val result: MutableMap<String, String?> =
                    HashMap()
                result["code"] = "11"
                result["descr"] = activity.getString(R.string.signup_failed)
                result
            }
        }
        // Closes the dialog opened in launchRegPhoneTask. As on the email path, a null reply maps
        // to 99 and a reply with no code maps to 0, and only a code of zero or below invokes the
        // callback.
        waitDialog?.dismiss()
        val errorCode = if (res == null) 99 else (res["code"]?.let {
            Integer.parseInt(it)
        } ?: 0)
        if (errorCode > 0) {
            MessageBox.show(activity, R.string.error, R.string.signup_failed)
        } else {
            callback.invoke()
        }
    }

    /**
     * Shows no dialog or message box. The parsed code and description go straight to the caller;
     * both are null if ApiWrapper returns null, and the code is null when the reply has no code
     * entry.
     */
    suspend fun launchCheckNameTask(userNameText: String, callback: (errorCode: Int?, descr: String?) -> Unit) {
        val res = withContext(Dispatchers.Default) {
            val params: MutableMap<String, String> =
                HashMap()
            params["name"] = userNameText
            try {
                ApiWrapper.requestAction("is_name_available", params)
            } catch (e: Exception) {
                val result: MutableMap<String, String> =
                    HashMap()
                result["code"] = "11"
                result["descr"] = activity.getString(R.string.signup_note1_failed)
                result
            }
        }
        val errorCode = res?.get("code")?.let { Integer.parseInt(it) }
        callback.invoke(errorCode, res?.get("descr"))
    }
}
