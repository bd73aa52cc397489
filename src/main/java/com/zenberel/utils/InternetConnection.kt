package com.zenberel.utils

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import com.syvavex.base.R

/**
 * Checks the device's network connection before a request.
 */
class InternetConnection {

    /**
     * Returns true when there is no connection, after telling the user so.
     */
    @Suppress("DEPRECATION")
    fun notifyUserIfNoConnection(activity: Activity): Boolean {
        // A missing ConnectivityManager counts as no connection, the same as no active network.
        val manager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        if (manager?.activeNetworkInfo?.isConnected == true) {
            return false
        }
        // The dialog is shown here, so callers only need to stop on true.
        MessageBox.show(activity, R.string.error, R.string.login_connection_error)
        return true
    }

    companion object {
        @JvmField
        val instant = InternetConnection()

        fun getInstant() = instant
    }
}
