/*
 * Runs the ladder info request on a background thread and returns the server's response text from
 * the shared request helper.
 */
package com.syvavex.base.ladder.laddertask

class LadderHallInfo : LadderTask() {
    
    private val LADDER_INFO_URL: String = "ladder.plx?"

    override fun onPreExecute() {
        super.onPreExecute()
    }

    override fun doInBackground(vararg params: Void?): String? {
        // Empty params add nothing, so the query ends at gid.
        return getData(LADDER_INFO_URL, "")
    }

    override fun onPostExecute(result: String?) {
        super.onPostExecute(result)
    }
}
