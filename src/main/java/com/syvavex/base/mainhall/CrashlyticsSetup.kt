/*
 * Fetches the account record off the main thread and, when the reply's code is 0, copies its user
 * fields into Crashlytics, the analytics manager and an Amplitude identify call. A failed request
 * yields null and leaves every tracker untouched. Balance, email verification and player type are
 * read from HTTPClient rather than from the reply, so they reflect whatever that client holds when
 * this runs.
 */
package com.syvavex.base.mainhall

import com.amplitude.api.Amplitude
import com.amplitude.api.Identify
import com.crashlytics.android.Crashlytics
import com.syvavex.base.BaseActivity
import com.syvavex.base.httpserver.ApiWrapper
import com.syvavex.base.httpserver.HTTPClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainHallActivity.crashlyticsSetupTask(){
    val result: Map<String, String>? = withContext(Dispatchers.Default) {
        try {
            ApiWrapper.requestAction("account", null)
        } catch (e: Exception) {
            null
        }
    }
    // A missing code compares null with 0 and skips everything, while a code that is present but
    // not numeric makes toInt throw.
    if (result?.get("code")?.toInt() == 0) {
        Crashlytics.setUserIdentifier(result?.get("user_id"))
        Crashlytics.setUserName(result?.get("login_name"))
        Crashlytics.setUserEmail(result?.get("email"))
        Crashlytics.log("Addres:" + result?.get("address") + "; Tickets: " + result?.get("acct_value"))
        Crashlytics.setString("Address", result?.get("address"))
        Crashlytics.setString("Tickets", result?.get("acct_value"))
        Crashlytics.setString("USER_ID", result?.get("user_id"))
        Crashlytics.setString("Login", result?.get("login_name"))
        Crashlytics.setString("E-mail", result?.get("email"))
        val httpClient = HTTPClient.getInstance()
        BaseActivity.analyticsManager?.setUserIdFirebase(result?.get("user_id") ?: "")
        Amplitude.getInstance().setUserId(result?.get("user_id"))
        val amplitudeIdentify = Identify()
        amplitudeIdentify.set("User Name", result?.get("login_name"))
        amplitudeIdentify.set("User ID", result?.get("user_id"))
        amplitudeIdentify.set("E-mail", result?.get("email_new"))
        amplitudeIdentify.set("yob", result?.get("yob"))

        // The balance is converted to Float before becoming text, so a balance of 5 is sent as
        // "5.0".
        amplitudeIdentify.set("Tickets Balance",httpClient.currentUserInfo.accountBalance.toFloat().toString())

        if (httpClient.isEmailConfirmed) {
            amplitudeIdentify.set("E-mail Verified", "Verified")
        } else {
            amplitudeIdentify.set("E-mail Verified", "Unverified")
        }

        // The branches are checked in order: VIP without money play first, then any money player,
        // then neither, so a non-VIP money player takes the second branch.
        if (httpClient.isVIP && !httpClient.currentUserInfo.isMoneyPlayer) amplitudeIdentify.set("Player Type","Player VIP")
        else if (httpClient.currentUserInfo.isMoneyPlayer) amplitudeIdentify.set("Player Type","Player Tickets")
        else if(!httpClient.isVIP){
            if(!httpClient.currentUserInfo.isMoneyPlayer) amplitudeIdentify.set("Player Type","Player Only Registered")
            else amplitudeIdentify.set("Player Type","Player Unknown")
        }
        else amplitudeIdentify.set("Player Type","Player Unknown")

        Amplitude.getInstance().identify(amplitudeIdentify)
    }
}
