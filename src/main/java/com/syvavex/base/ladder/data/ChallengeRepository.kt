/*
 * Talks to the ladder server's challenge.plx endpoint to read challenges and their chat, and to
 * post notes, issue, reschedule and withdraw challenges. Every method reads the current user and
 * session from the HTTPClient singleton when it is called. It builds name/value pairs and passes
 * them to the executeRequest or executePostRequest it inherits from BaseNetwork. Only the two read
 * methods parse the reply, with Gson, into model objects; the four write methods discard whatever
 * the server returns.
 */
package com.syvavex.base.ladder.data

import com.syvavex.base.Game
import com.syvavex.base.httpserver.HTTPClient
import com.syvavex.base.ladder.model.challenge.ChallengeChat
import com.syvavex.base.ladder.model.challenge.ChallengeList
import com.google.gson.Gson
import org.apache.http.message.BasicNameValuePair
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class ChallengeRepository : BaseNetwork() {

    suspend fun getChallengeList(): ChallengeList {
        val user = HTTPClient.getInstance().user
        val session = HTTPClient.getInstance().session
        // The same user and session are sent twice, under usr/a_usr and sid/a_sid, together with
        // the current game id.
        val queryList: List<kotlin.Pair<String, String>> = listOf(
            "usr" to user,
            "av" to "1",
            "a_sid" to session,
            "sid" to session,
            "a_usr" to user,
            "v" to "1.1",
            "gid" to Game.getInstance().gameId.toString(),
        )
        val result = executeRequest("challenge.plx", queryList)
        return Gson().fromJson(result, ChallengeList::class.java)
    }

    suspend fun getChallengeInfo(challengeId: Long): ChallengeChat {
        val user = HTTPClient.getInstance().user
        val session = HTTPClient.getInstance().session
        // Unlike the list call, this one sends no game id; the challenge id alone picks the
        // record.
        val queryList: List<kotlin.Pair<String, String>> = listOf(
            "chid" to challengeId.toString(),
            "a_usr" to user,
            "a_sid" to session,
        )
        val result = executeRequest("challenge.plx", queryList)
        return Gson().fromJson(result, ChallengeChat::class.java)
    }

    suspend fun postMessage(
        challengeId: Long,
        note: String
    ) {
        val session = HTTPClient.getInstance().session
        val user = HTTPClient.getInstance().user

        // Only the json flag goes in the query string; the note and the credentials travel in the
        // POST body built below rather than in the URL.
        val queryList: List<kotlin.Pair<String, String>> = listOf(
            "json" to "1",
        )

        val postList = listOf(
            BasicNameValuePair("gid", Game.getInstance().gameId.toString()),
            BasicNameValuePair("note", note),
            BasicNameValuePair("chid", challengeId.toString()),
            BasicNameValuePair("action", "note"),
            BasicNameValuePair("a_usr", user),
            BasicNameValuePair("a_sid", session),
        )

        // The reply is ignored, so this method gives the caller no sign of whether the server
        // accepted the note.
        executePostRequest("challenge.plx", queryList, postList)

    }

    suspend fun createChallenge(opponentId: Long, calendar: Calendar, note: String) {
        val user = HTTPClient.getInstance().user
        val session = HTTPClient.getInstance().session
        // The day reads e.g. "2024 Mar 05"; buildParams URL-encodes it like every other value.
        val yearFormat = SimpleDateFormat("yyyy MMM dd", Locale.US)
        // "hh" is the 12-hour clock, 01 to 12, which is why the AM/PM marker is sent on its own:
        // 14:07 gives hour "02", minute "07", ampm "PM", and 00:30 gives hour "12", ampm "AM".
        val hourFormat = SimpleDateFormat("hh", Locale.US)
        val minuteFormat = SimpleDateFormat("mm", Locale.US)
        val partOfDayFormat = SimpleDateFormat("a", Locale.US)

        // Each formatter renders calendar.time in the JVM's default time zone, not the Calendar's
        // own zone, so a Calendar set to another zone goes out shifted.
        val day = yearFormat.format(calendar.time)
        val hour = hourFormat.format(calendar.time)
        val minute = minuteFormat.format(calendar.time)
        val partOfDay = partOfDayFormat.format(calendar.time)

        // The room value is the same for every new challenge, and rid identifies the opponent
        // being challenged.
        val queryList: List<kotlin.Pair<String, String>> = listOf(
            "action" to "issue",
            "a_usr" to user,
            "a_sid" to session,
            "gid" to Game.getInstance().gameId.toString(),
            "room" to "203.0.113.10:15040",
            "day" to day,
            "hour" to hour,
            "minute" to minute,
            "ampm" to partOfDay,
            "rid" to opponentId.toString(),
            "note" to note,
        )

        executeRequest("challenge.plx", queryList)
    }

    suspend fun changeChallenge(challengeId: Long, calendar: Calendar) {
        val user = HTTPClient.getInstance().user
        val session = HTTPClient.getInstance().session
        val yearFormat = SimpleDateFormat("yyyy MMM dd", Locale.US)
        val hourFormat = SimpleDateFormat("hh", Locale.US)
        val minuteFormat = SimpleDateFormat("mm", Locale.US)
        val partOfDayFormat = SimpleDateFormat("a", Locale.US)

        val day = yearFormat.format(calendar.time)
        val hour = hourFormat.format(calendar.time)
        val minute = minuteFormat.format(calendar.time)
        val partOfDay = partOfDayFormat.format(calendar.time)

        // The day, hour, minute and ampm values are encoded as in createChallenge, and action
        // chng_time moves the existing challenge chid to the new time.
        val queryList: List<kotlin.Pair<String, String>> = listOf(
            "action" to "chng_time",
            "gid" to Game.getInstance().gameId.toString(),
            "chid" to challengeId.toString(),
            "day" to day,
            "hour" to hour,
            "minute" to minute,
            "ampm" to partOfDay,
            "a_usr" to user,
            "a_sid" to session,
            "usr" to user,
            "sid" to session,
        )

        executeRequest("challenge.plx", queryList)
    }

    suspend fun drawChallenge(chid: Long) {
        val session = HTTPClient.getInstance().session
        val user = HTTPClient.getInstance().user
        // Sends action withdraw for the given challenge id, and as with the other write calls the
        // reply is discarded.
        val queryList: List<kotlin.Pair<String, String>> = listOf(
            "chid" to chid.toString(),
            "gid" to Game.getInstance().gameId.toString(),
            "action" to "withdraw",
            "a_usr" to user,
            "a_sid" to session,
            "usr" to user,
            "sid" to session,
        )
        executeRequest("challenge.plx", queryList)
    }
}
