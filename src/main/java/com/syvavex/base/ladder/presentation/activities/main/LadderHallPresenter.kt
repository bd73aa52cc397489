package com.syvavex.base.ladder.presentation.activities.main

import com.syvavex.base.Game
import com.syvavex.base.httpserver.HTTPClient
import com.syvavex.base.ladder.model.Ladder
import com.syvavex.base.ladder.utils.Timer
import com.google.gson.Gson

import java.io.IOException
import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LadderHallPresenter (private val view: LadderHallViewIface) {

    val scope = CoroutineScope(Dispatchers.Main)

    /**
     * The network read runs on Dispatchers.Default while parsing and view updates stay on Main. If
     * the read fails, the empty result can make Gson return null, and showLadderTable is then
     * skipped.
     */
    fun viewDidLoad() {
        scope.launch {
            view.showProgressDialog(true)
            val noJSONData = withContext(Dispatchers.Default) { getLadderInfo() }
            val  ladder = Gson().fromJson(noJSONData, Ladder::class.java)
            if (ladder != null) view.showLadderTable(ladder)

            startTimer(ladder)

            view.showProgressDialog(false)
        }
    }

    /**
     * The query is built as usr=<user>&sid=<session>&json=1&gid=<gameId>. An IOException
     * is caught, and it is reported through the view on the main scope and leaves "" as the
     * result.
     */
    internal fun getLadderInfo(): String {
        var result = ""
        var session = HTTPClient.getInstance().user + "&sid=" + HTTPClient.getInstance().session
        session += "&json=1&gid=" + Game.getInstance().gameId
        val requestUrl = BASE_URL + LADDER_INFO_URL + "usr=" + session

        try {
            result = URL(requestUrl).readText()
        } catch (e: IOException) {
            val message = e.message ?: "Error"
            scope.launch { view.showError(message) }
            e.printStackTrace()
        }

        return result
    }

    /**
     * A null ladder or a missing server_time starts the timer with "".
     */
    internal fun startTimer(ladder: Ladder?) {
        Timer().startTimer(ladder?.server_time ?: "", scope) {
            view.showLadderTime(it)
        }
    }

    /**
     * After cancel this scope can no longer launch, so viewDidLoad does nothing on this presenter
     * once it has been destroyed, and the ladder and tourney timers it runs stop.
     */
    fun onDestroy() {
        scope.cancel()
    }

    companion object {
        private  var BASE_URL = "https://www.playhall.example/cgi-bin/"
        private  var LADDER_INFO_URL = "ladder.plx?"
    }

}
