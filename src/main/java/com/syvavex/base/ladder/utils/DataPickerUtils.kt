/*
 * Opens a date picker seeded from a Calendar and passes the picked date to an optional callback.
 * It also formats a Calendar as year, short month and day, followed by a trailing marker
 * character.
 */
package com.syvavex.base.ladder.utils

import android.app.DatePickerDialog
import android.content.Context
import android.widget.DatePicker
import java.text.SimpleDateFormat
import java.util.Calendar

class DataPickerUtils (var context: Context) {

    companion object {
        private const val MONTH_DAY_YEAR = "yyyy MMM d"
    }

    fun showDate(date: Calendar, callback: ((year: Int, month: Int, day: Int)->Unit)? = null) {
        val dialog = DatePickerDialog(context,
            object : DatePickerDialog.OnDateSetListener {
                override fun onDateSet(view: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
                    // Year, zero-based month and day are passed through unchanged; with no
                    // callback the dialog still opens but the choice is dropped.
                    callback?.invoke(year, monthOfYear, dayOfMonth)
                }
            },
            date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH))
        dialog.show()
    }

    fun getFormattedDate(date: Calendar):String{
        val sdf = SimpleDateFormat(MONTH_DAY_YEAR)
        return sdf.format(date.time) + "  \u25BC"
    }
}
