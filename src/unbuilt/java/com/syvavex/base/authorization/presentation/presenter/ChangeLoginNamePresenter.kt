/*
 * Drives a screen where the user picks a new login name and an avatar, sends each step to the
 * server through ApiWrapper and reports back through the view interface. submitButtonClick first
 * uploads a custom image or sets a standard avatar, but only when no initial login was passed. It
 * then saves the login between showing and dismissing a waiting dialog. searchCode turns the
 * "code" entry of each server reply into an int, where 0 means success and any other value goes to
 * showMessageBox.
 */
package com.syvavex.base.authorization.presentation.presenter

import com.syvavex.base.httpserver.ApiWrapper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ChangeLoginNamePresenter(private val view: NewLoginNameViewIface) {

    /**
     * This is not a suspend function. It always returns a map: the server reply, or on any
     * exception a fallback with code "11" and the caller's text.
     */
    fun requestActionCheckName(userName: String, unavailableText: String): Map<String, String> {
        val params = createParams(userName, KEY_NAME)
        val requestActionResult = try {
            ApiWrapper.requestAction(ACTION_IS_NAME_AVAILABLE, params)
        } catch (e: Exception) {
            val result: MutableMap<String, String> = HashMap()
            result[KEY_CODE] = "11"
            result[KEY_DESCR] = unavailableText
            result
        }
        return requestActionResult
    }

    suspend fun submitButtonClick(standardAvatarId: Int, userName: String, avatarByteArray: ByteArray?,
                                  extraInitialLogin: String?) {
        // When an initial login is passed, the avatar step is skipped, and a successful save sets
        // the activity result instead of launching the login task.
        if (extraInitialLogin == null) {
            // 0 and -1 mean no standard avatar was chosen, so the custom image is uploaded
            when (standardAvatarId) {
                0, -1 -> uploadTask(avatarByteArray)
                else -> setStandardAvatarTask(standardAvatarId)
            }
        }
        async(userName, extraInitialLogin)
    }

    private suspend fun saveLogin(userName: String): Map<String, String>? {
        val params = createParams(userName, KEY_NEW_LOGIN)
        // The view receives the name before the request runs, so it holds it even if the request
        // fails.
        view.saveLogin(userName)
        return try {
            ApiWrapper.requestAction(ACTION_CHANGE_LOGIN, params)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    private suspend fun setStandardAvatarTask(standardAvatarId: Int) {
        // The server id is one higher than the local index, so standardAvatarId 2 is sent as id
        // "3".
        val params = createParams(
                (standardAvatarId + 1).toString(), KEY_ID)
        try {
            ApiWrapper.requestAction(METHOD_NAME, params)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private suspend fun async(userName: String, extraInitialLogin: String?) {
        // View calls are switched to the main dispatcher, while saveLogin runs in the caller's
        // context.
        withContext(Dispatchers.Main) {
            view.showWaitingDialog()
        }
        val requestActionResult = saveLogin(userName)
        withContext(Dispatchers.Main) {
            view.dismissWaitingDialog()
            // A failed save returns null, which becomes 99 and shows the message box for code 99.
            var errorCode = searchCode(requestActionResult)
            when (errorCode) {
                0 -> {
                    ApiWrapper.setUser(userName)
                    if (extraInitialLogin == null) {
                        view.showProgressBar()
                        view.launchLoginTask()
                    } else {
                        view.setActivityResult()
                    }
                }
                else -> view.showMessageBox(errorCode)
            }
        }
    }

    private fun createParams(userName: String, key: String): HashMap<String, String>{
        val params = HashMap<String, String>()
        params[key] = userName
        return params
    }

    private suspend fun uploadTask(avatarByteArray: ByteArray?) {
        try {
            ApiWrapper.uploadImage(METHOD_NAME, FILE_NAME, avatarByteArray)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * A missing map or a missing code gives "99"; otherwise the string is parsed, so {"code":"0"}
     * gives 0.
     */
    fun searchCode(result: Map<String, String>?): Int {
        val code = when {
            result != null && result[KEY_CODE] != null -> result[KEY_CODE]
            else -> "99"
        }
        return Integer.parseInt(code ?: "")
    }

    companion object {
        const val KEY_CODE = "code"
        const val KEY_DESCR = "descr"
        const val KEY_ID = "id"
        const val KEY_NAME = "name"
        const val KEY_NEW_LOGIN = "new_login"
        const val ACTION_IS_NAME_AVAILABLE = "is_name_available"
        const val ACTION_CHANGE_LOGIN = "change_login"
        const val FILE_NAME = "avafile"
        /**
         * Serves as the action for both the image upload and the standard avatar request.
         */
        const val METHOD_NAME = "change_face"
        const val ACTION_CHANGE_FACE = "change_face"
    }

}
