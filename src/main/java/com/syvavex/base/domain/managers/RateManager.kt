package com.syvavex.base.domain.managers

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.syvavex.base.R
import com.syvavex.base.data.preferences.RatePreference

/**
 * The "rate this app" prompt. Whether it is due is kept per login in RatePreference; the flag is
 * raised after a won game and cleared once the prompt has been shown.
 */
class RateManager private constructor() {

    companion object {
        private val rateManager = RateManager()

        fun getInstance(): RateManager = rateManager
    }

    private val preference: RatePreference
        get() = RatePreference.instance

    fun isNeedShowRate(login: String): Boolean = preference.getIsNeedShowRate(login)

    fun setIsNeedShowRate(isNeed: Boolean, login: String) {
        preference.setIsNeedShowRate(isNeed, login)
    }

    /**
     * Asks the player to rate the app; "Rate" opens its store page. Nothing is shown without an
     * activity.
     */
    fun showRate(activity: Activity?) {
        if (activity == null || activity.isFinishing) {
            return
        }
        val appName = activity.getString(R.string.app_name)
        AlertDialog.Builder(activity)
            .setTitle("Rate $appName")
            .setMessage("If you enjoy playing $appName, would you mind taking a moment to rate it? Thanks for your support!")
            .setPositiveButton("Rate") { _, _ -> openStorePage(activity) }
            .setNegativeButton("No, thanks", null)
            .show()
    }

    private fun openStorePage(activity: Activity) {
        val packageName = activity.packageName
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        } catch (e: ActivityNotFoundException) {
            // No store app: the store page opens in the browser instead.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
        }
    }
}
