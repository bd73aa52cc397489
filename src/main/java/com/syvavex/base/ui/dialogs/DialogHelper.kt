/*
 * Builds and shows the activity's alert dialogs. The dialogs kept in alertDialog share one slot
 * with dialogView, which holds the inflated custom layout, so hideDialog, findButton and
 * findTextView act on whichever was shown last. The request, email, pending-approval and error
 * dialogs are built on their own and never stored. Most tracked dialogs call hideDialog first, but
 * showProgressDialog does nothing while any dialog is still tracked.
 */
package com.syvavex.base.ui.dialogs

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.syvavex.base.BaseActivity
import com.syvavex.base.R
import com.zenberel.utils.ButtonPlus

/**
 * Tracks one dialog at a time in alertDialog; the reconnection and guest dialogs dismiss the
 * previously tracked dialog before replacing the reference.
 */
class DialogHelper(private val activity: AppCompatActivity) {

    private var alertDialog: AlertDialog? = null

    private var dialogView: View? = null

    fun hideDialog() {
        alertDialog?.dismiss()
        // Clearing the reference lets showProgressDialog show again; dialogView is left in place.
        alertDialog = null
    }


    /**
     * Returns the full pixel width of the default display; getHeight below does the same for
     * height, and both are used only to size the welcome dialog.
     */
    private fun getWidth(): Int {
        val displayMetrics = DisplayMetrics()
        val windowmanager = activity.windowManager
        val d = windowmanager.defaultDisplay
        d.getMetrics(displayMetrics)
        return displayMetrics.widthPixels
    }

    private fun getHeight(): Int {
        val displayMetrics = DisplayMetrics()
        val windowmanager = activity.windowManager
        val d = windowmanager.defaultDisplay
        d.getMetrics(displayMetrics)
        return displayMetrics.heightPixels
    }

    /**
     * The dialog is not stored; closing it with back or an outside tap calls neither button, so
     * the callback does not run.
     */
    fun showRequestDialog(callback: ((Boolean) -> Unit)?) {
        val build = AlertDialog.Builder(activity)
        build.setTitle("Do you want to use biometric data for authentication?")
            .setPositiveButton("Yes") { _, _ ->
                run {
                    callback?.invoke(true)
                }
            }
            .setNegativeButton("No") { _, _ ->
                run {
                    callback?.invoke(false)
                }
            }
        build.show()
    }

    fun showWelcomeGuestDialog() {
        hideDialog()

        dialogView =
            LayoutInflater.from(activity).inflate(R.layout.dialog_welcom_guest, null)

        dialogView?.findViewById<ButtonPlus>(R.id.cancelButton)?.setOnClickListener {
            hideDialog()
        }

        val appName = activity.getString(R.string.app_name)

        val welcomeText = activity.getString(R.string.welcom_to_app)
        // The welcom_to_app string is a format pattern that takes the app name as its argument.
        val welcomGuest = String.format(welcomeText, appName)

        dialogView?.findViewById<TextView>(R.id.welcomTextView)?.text = welcomGuest

        alertDialog = AlertDialog.Builder(activity).create()

        alertDialog?.apply {
            setView(dialogView)
            setCancelable(true)
            // The window background is made transparent so only the inflated layout draws.
            window?.decorView?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            show()

            // Sets the size to 90% of the display after show(); for example, 1080x1920 gives
            // 972x1728.
            val width = getWidth() * .9
            val height = getHeight() * .9
            this.window?.setLayout(width.toInt(), height.toInt())
        }
    }

    fun showNeedRegistrGuestDialog(callback: (() -> Unit)?) {
        hideDialog()

        alertDialog = AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.oops))
            .setMessage(activity.getString(R.string.guest_need_registered))
            .setPositiveButton(activity.getString(R.string.ok)) { _, _ ->
                hideDialog()
                // The dialog is dismissed and untracked before the callback runs, and since it is
                // not cancelable, this button is the only way to close it.
                callback?.invoke()
            }.create()

        alertDialog?.setCancelable(false)
        alertDialog?.show()
    }

    fun showGuestBlockDialog(callback: (() -> Unit)? = null) {
        hideDialog()
        dialogView =
            LayoutInflater.from(activity).inflate(R.layout.dialog_guest_need_registration, null)
        alertDialog = AlertDialog.Builder(activity).create()

        dialogView?.findViewById<ButtonPlus>(R.id.cancelButton)?.setOnClickListener {
            hideDialog()
        }
        dialogView?.findViewById<ButtonPlus>(R.id.signupButton)?.setOnClickListener {
            // The signup button runs the callback but leaves the dialog open.
            callback?.invoke()
        }

        alertDialog?.apply {
            setView(dialogView)
            setCancelable(true)
            show()
        }
    }

    fun showProgressDialog() {
        // Keeps an existing tracked dialog instead of stacking a spinner over it.
        if (alertDialog == null) {
            dialogView =
                LayoutInflater.from(activity).inflate(R.layout.progress_view, null)
            alertDialog = AlertDialog.Builder(activity).create()

            alertDialog?.apply {
                setView(dialogView)
                setCancelable(false)
                window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                show()
            }
        }
    }

    fun showReconnectionDialog() {
        hideDialog()
        dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_reconnection, null)
        alertDialog = AlertDialog.Builder(activity).create()

        alertDialog?.apply {
            setView(dialogView)
            window?.decorView?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setCancelable(false)
            show()
        }
    }

    fun showDialogEmailNotConfirmed() {
        AlertDialog.Builder(activity)
            .setTitle(R.string.confirm_requared_title)
            .setMessage(R.string.confirm_requared_message)
            .setPositiveButton(R.string.confirm) { dialog, _ ->
                (activity as BaseActivity).navigator.startConfirmSignupActivity()
                dialog.dismiss()
            }
            .setNegativeButton(R.string.cancel) { dialog, _ ->
                dialog.dismiss()
            }
            .create()
            .show()
    }

    fun findButton(id: Int): ButtonPlus? {
        // The safe cast returns null when the id is missing or the view is not a ButtonPlus; the
        // lookup uses the last inflated layout, even after hideDialog.
        return dialogView?.findViewById<View>(id) as? ButtonPlus
    }

    fun findTextView(id: Int): TextView? {
        return dialogView?.findViewById<View>(id) as? TextView
    }

    fun showPendingApprovalAlert(message: String? = null, callback: (() -> Unit)?) {
        AlertDialog.Builder(activity)
            .setMessage(message ?: activity.getString(R.string.post_pending_approval_moderator))
            .setCancelable(false)
            .setPositiveButton(R.string.ok) { dialog, _ ->
                callback?.invoke()
                dialog.dismiss()
            }
            .create()
            .show()
    }

    fun showErrorDialog(error: String?) {
        // hide() keeps the dialog in alertDialog, so showProgressDialog stays blocked until
        // hideDialog runs; the error dialog itself is not tracked.
        alertDialog?.hide()
        val builder = AlertDialog.Builder(activity)
        builder.apply {
            setTitle(error ?: "Error")
            setPositiveButton("Ok") { _, _ -> }
            show()
        }
    }
}
