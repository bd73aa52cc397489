/*
 * Requests time control for the client's current tournament id; any exception is printed and
 * turned into a null result.
 */
package com.syvavex.base.mainhall

import com.syvavex.base.httpserver.ApiWrapper

suspend fun MainHallActivity.timeControlResult(): Map<String, String>?{
    val params = HashMap<String, String>()
    params["tid"] = client?.dataProvider?.tournament?.tourneyId.toString()
    return try {
        ApiWrapper.requestAction("timecontrol", params)
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}
