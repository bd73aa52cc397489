/*
 * Opens the balance screen only for a confirmed email and completed registration, otherwise shows
 * the full-registration dialog and stops.
 */
package com.syvavex.base.mainhall

import com.syvavex.base.httpserver.HTTPClient

fun MainHallActivity.showBalanceOrRegistration(){
    if (!HTTPClient.getInstance().isEmailConfirmed || !HTTPClient.getInstance().isRegistrationComplete) {
        showFullRegistrationRequaredDialog(this)
        return
    }
    navigator.startBalanceActivity()
}
