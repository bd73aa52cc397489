/*
 * Calls a presenter makes on its screen: messages by code, progress and waiting dialogs, saving a
 * login, setting the result and relaunching login.
 */
package com.syvavex.base.authorization.presenters

interface ChangeLoginNameViewIface {

    fun showMessageBox(code: Int)

    fun showProgressBar()

    fun launchLoginTask()

    fun setActivityResult()

    fun saveLogin(userName: String)

    fun showWaitingDialog()

    fun dismissWaitingDialog()

}
