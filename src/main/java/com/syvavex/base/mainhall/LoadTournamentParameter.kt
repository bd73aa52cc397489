/*
 * Fetches the tournament's time control off the main thread and, when tc is present, splits it
 * into points, time and game type stored on the activity with the acc flag.
 */
package com.syvavex.base.mainhall

import java.util.regex.Pattern

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadTournamentParameterTask(activity: MainHallActivity):Unit = with(activity) {
    val timeControl = withContext(Dispatchers.Default) {
        timeControlResult()
    }
    val res = timeControl?.get("tc")
    if (res != null) {
        val isAccTurn: Boolean = timeControl.get("acc")?.toBoolean() ?: false
        // Drops the first and last characters and all quotes, so ["3","15.5","x"] becomes 3,15.5,x
        // for the pattern.
        val unescaped = res.substring(1, res.length - 1).replace("\"", "")
        val pattern = Pattern.compile("^([0-9]+(?:\\.[0-9]*)?),([0-9]+(?:\\.[0-9]*)?),(.*)$")
        val matcher = pattern.matcher(unescaped)
        matcher.find()
        accTournament = isAccTurn
        rulePoints = matcher.group(1).trim { it <= ' ' }
        ruleTime = matcher.group(2).trim { it <= ' ' }
        ruleGameType = matcher.group(3).trim { it <= ' ' }
    }
}
