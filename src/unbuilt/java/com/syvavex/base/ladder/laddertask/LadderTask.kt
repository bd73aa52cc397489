package com.syvavex.base.ladder.laddertask

import android.os.AsyncTask
import com.syvavex.base.Game
import com.syvavex.base.httpserver.HTTPClient
import java.net.URL

abstract class LadderTask : AsyncTask<Void, Void, String?>() {

    protected val BASE_URL: String = "https://www.gameserver.example/cgi-bin/"

    /**
     * Common method to fetch data based on the endpoint and parameters
     */
    protected fun getData(endpoint: String, params: String?): String {
        val user = HTTPClient.getInstance().user
        val session = HTTPClient.getInstance().session
        // Endpoint must end with "?" and params must start with "&", because params is appended
        // straight after gid; a null params appends nothing.
        val url = URL(
            BASE_URL + endpoint + "usr=" + user + "&sid=" + session +
                    "&json=1&gid=" + Game.getInstance().gameId + (params ?: "")
        )
        // Runs a blocking network read, so call it only off the main thread.
        return url.readText()
    }

}
