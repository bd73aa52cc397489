/*
 * Changes the user's avatar and login name through ApiWrapper and reports the outcome to the view.
 * submitButtonClick sends the avatar only when no initial login is given, then runs async on the
 * main thread. async shows a waiting dialog, saves the login on a background dispatcher and reads
 * the numeric "code" from the reply. Code 0 stores the new user and either restarts login or sets
 * an activity result; any other code goes to the view's message box.
 */
package com.syvavex.base.authorization.presenters

import com.syvavex.base.BaseApplication
import com.syvavex.base.httpserver.ApiWrapper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ChangeLoginNamePresenter(private val view: ChangeLoginNameViewIface) {
    companion object {
        const val KEY_CODE = "code"
        const val KEY_DESCR = "descr"
        const val METHOD_NAME = "change_face"
        const val KEY_ID = "id"
        const val KEY_NAME = "name"
        const val ACTION_CHANGE_FACE = "change_face"
        const val ACTION_CHANGE_LOGIN = "change_login"
        const val KEY_NEW_LOGIN = "new_login"
        const val ACTION_IS_NAME_AVAILABLE = "is_name_available"
        const val FILE_NAME = "avafile"
    }

    /**
     * Asks the server whether the name is free; any exception is replaced by a map with code "11"
     * and the caller's text, so callers still get a map to read.
     */
    fun requestActionCheckName(userName: String,unavailableText: String): Map<String, String>{
            val map = createParams(userName,KEY_NAME)
            val dAnswer = try {
                ApiWrapper.requestAction(ACTION_IS_NAME_AVAILABLE,map)
            }catch (e: Exception) {
                hashMapOf(
                        KEY_CODE to "11",
                        KEY_DESCR to unavailableText
                )
            }

            return dAnswer
    }

    suspend fun submitButtonClick(standardAvatarId: Int, userName: String, avatarByteArray: ByteArray, extraInitialLogin: String?) {
        if (extraInitialLogin == null) {
            when (standardAvatarId) {
                // Ids 0 and -1 mean the custom image bytes are uploaded; any other id is sent as a
                // standard avatar.
                0, -1 -> uploadTask(avatarByteArray)
                else -> setStandardAvatarTask(standardAvatarId)
            }
        }
        withContext(Dispatchers.Main){
            async(userName,extraInitialLogin)
        }
    }
    private fun createParams(userName: String,key: String):HashMap<String, String>{
        val map = HashMap <String, String>()
        map[key] = userName
        return map
    }

    suspend fun uploadTask(avatarByteArray: ByteArray){
            try {
                ApiWrapper.uploadImage(ACTION_CHANGE_FACE, FILE_NAME, avatarByteArray)
            }catch (e: Exception){
                e.printStackTrace()
            }

    }

    suspend fun setStandardAvatarTask(standardAvatarId: Int){
        // The server id is one more than the local id, so local 2 is sent as "3".
        val map = createParams((standardAvatarId+1).toString(),KEY_ID)
           try {
               ApiWrapper.requestAction(ACTION_CHANGE_FACE, map)
           }catch (e: Exception){
               e.printStackTrace()
           }
    }

    suspend fun saveLogin(userName: String): Map<String, String>?{
        val map = createParams(userName,KEY_NEW_LOGIN)
        var dAnswer: Map<String, String>? = null
        // The view saves the name before the request is sent, so this happens even if the request
        // later fails.
        withContext(Dispatchers.Main) {
            view.saveLogin(userName)//в главном потоке
        }
        try {
            dAnswer = ApiWrapper.requestAction(ACTION_CHANGE_LOGIN,map)
        }catch (e: Exception){
                e.printStackTrace()
        }
        return dAnswer
    }

    suspend fun async(userName: String, extraInitialLogin: String?) {
        view.showWaitingDialog()
            // saveLogin switches to Main only for the view call and makes the network request on
            // Default.
            val dAnswer = withContext(Dispatchers.Default){
                saveLogin(userName)
            }
        view.dismissWaitingDialog()
            val ret = searchCode(dAnswer)
            if (ret == 0){
                ApiWrapper.setUser(userName)
                if (extraInitialLogin == null) {
                    view.showProgressBar()//Запускаем прогресс бар
                    // The existing TCP client, if present, is logged out before the login task
                    // starts.
                    BaseApplication.instance.connectManager.tcpClient?.logout()
                    //Запускаем таск логина
                    view.launchLoginTask()
                } else {
                    view.setActivityResult()
                }
            }else view.showMessageBox(ret)
    }

    fun searchCode(map: Map<String, String>?): Int{
        // For example, a reply of {"code":"0"} gives 0, and a null map or a missing code gives 99.
        return if (map != null && map[KEY_CODE] != null)
            (map[KEY_CODE] ?: "").toInt()
        else  99
    }
}
