/*
 * Turns server timestamps, read as US Eastern time, into live text pushed to a listener from
 * coroutines launched in the caller's scope. startTimer emits a wall clock that advances one
 * minute per minute. getStartsIn emits a countdown every second, built by getTime from the seconds
 * that getSecondsUntilStart reports. Both loops run until the scope is cancelled, and stringToDate
 * parses the same pattern but lets parse errors escape.
 */
package com.syvavex.base.ladder.utils

import com.zenberel.utils.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class Timer {

    companion object {
        const val TOURNEY_DATE_FORMAT = "MMM dd yyyy h:mma"
        const val SERVER_DATE_FORMAT = "MMM dd yyyy h:mma"
    }

    fun startTimer(serverTime: String, scope: CoroutineScope, onTickListener: (String) -> Unit) {
        var date = Date()
        // Server times are given in US Eastern time
        val format: SimpleDateFormat = SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US)
        format.timeZone = TimeZone.getTimeZone("America/New_York")
        try {
            // If parsing fails, date keeps its initial value, the device's current time, and the
            // clock starts from there.
            date = format.parse(serverTime)
        } catch (e: ParseException) {
            Log.e("DateTimeUtils", "Failed to parse datePickListener")
            e.printStackTrace()
        }

        // Advance the server clock locally by one minute every minute, until the caller's scope
        // is cancelled
        scope.launch {
            onTickListener(format.format(date))
            while (true) {
                delay(60 * 1000)
                var calendar: Calendar = Calendar.getInstance()
                calendar.time = date
                // Each tick adds one minute to the last emitted value rather than reading the
                // device clock.
                calendar.add(Calendar.MINUTE, 1)
                date = calendar.time
                onTickListener(format.format(date))
            }
        }
    }

    fun getStartsIn(serverTime: String, scope: CoroutineScope, onTickListener: (String) -> Unit) {
        var date = Date()
        val format: SimpleDateFormat = SimpleDateFormat(TOURNEY_DATE_FORMAT, Locale.US)
        format.timeZone = TimeZone.getTimeZone("America/New_York")
        val toFormat: SimpleDateFormat = SimpleDateFormat("MMM dd h:mma", Locale(Locale.getDefault().toString()))
        toFormat.timeZone = TimeZone.getTimeZone(TimeZone.getDefault().toString())
        try {
            date = format.parse(serverTime)
        } catch (e: ParseException) {
            Log.e("DateTimeUtils", "Failed to parse datePickListener")
            e.printStackTrace()
        }
        var calendar: Calendar = Calendar.getInstance()
        val currentTime = calendar.time
        var temp = getTime(date, currentTime)
        scope.launch {
            // The first value is emitted at once; each later one compares against a fresh Date(),
            // so the text becomes "Finish" once the start time passes.
            onTickListener(temp)
            while (true) {
                delay(1000)
                temp = getTime(date, Date())
                onTickListener(temp)
            }
        }
    }

    fun getTime(date: Date, currentTime: Date): String {
        var content = "Finish"
        // Returns "Finish" unless date is later than currentTime; the remaining seconds come from
        // getSecondsUntilStart, which reads its own current time.
        if (date.after(currentTime)) {
            val seconds = getSecondsUntilStart(date)
            var numDays = seconds / (60 * 60 * 24)
            var numHours = (seconds - 3600 * 24 * numDays) / (60 * 60)
            var numMinutes = (seconds - (3600 * (numHours + 24 * numDays))) / 60
            var numSeconds = seconds - ((3600 * (numHours + 24 * numDays)) + 60 * numMinutes)

            // From one day up only whole days show, so 93784 seconds gives "1 day". Below a day,
            // 3725 seconds gives 1 hour, 2 minutes and 5 seconds, shown as "1hr:02min:05".
            if (numDays > 0) {
                if (numDays == 1) {
                    content = "$numDays day"
                } else {
                    content = "$numDays days"
                }
            } else {
                val ss = StringBuilder()

                // The hour part is left out entirely under one hour, so 125 seconds shows
                // "02min:05".
                if (numHours > 0) {
                    ss.append(numHours)
                        .append(if (numHours == 1) "hr" else "hrs")
                        .append(":")
                }
                if (numMinutes < 10) {
                    ss.append("0")
                }
                ss.append(numMinutes)
                    .append("min").append(":")

                if (numSeconds < 10) {
                    ss.append("0")
                }
                ss.append(numSeconds)
                content = ss.toString()
            }
        }
        return content
    }

    fun getSecondsUntilStart(startTime: Date): Int {
        val now = Date()
        val difference = (startTime.time - now.time)
        // Integer division drops any part of a second.
        return (difference / 1000).toInt()
    }

    /**
     * Unlike the timer methods, a malformed string raises ParseException to the caller instead of
     * falling back to the current time.
     */
    @Throws(ParseException::class)
    fun stringToDate(date: String): Date{
        val format: SimpleDateFormat = SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US)
        format.timeZone = TimeZone.getTimeZone("America/New_York")
        return format.parse(date)
    }
}
