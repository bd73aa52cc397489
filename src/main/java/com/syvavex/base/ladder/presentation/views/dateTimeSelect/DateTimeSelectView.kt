/*
 * A compound view for choosing a date and time. It inflates its dialog layout, fills a vertical
 * RecyclerView with date strings through DateTimeChooserAdapter, and mirrors the held calendar
 * into a date field and a time field. Focusing either field opens the platform date or time picker
 * seeded from calendar. The chosen values are written into calendar, checked against the minimum
 * and maximum, and formatted back into the fields. getCalendarFromEditFields reverses that path by
 * parsing the field texts into calendar.
 */
package com.syvavex.base.ladder.presentation.views.dateTimeSelect

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.DatePicker
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TimePicker

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.syvavex.base.R

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class DateTimeSelectView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {

    //Minimum time in millis that can be selected
    var minimumTimeMillis: Long = 0L
        set(value) {
            // This moves the selection to the new minimum, but the fields are not refreshed,
            // because only the calendar's time changes and the property itself is not reassigned.
            field = value
            calendar.timeInMillis = value
        }
    //Maximum time in millis that can be selected
    var maximumTimeMillis: Long = Long.MAX_VALUE
    /**
     * The shared selection, mutated in place by the pickers, the range check and
     * getCalendarFromEditFields; only assigning a new Calendar refreshes the fields.
     */
    var calendar: Calendar = Calendar.getInstance()
        set(value) {
            field = value
            updateLabel()
        }
    /**
     * Both formatters also parse the fields back, for example "01/05/19" and "03:07PM" (12-hour
     * with AM/PM), so the field text must keep these shapes.
     */
    private var dateFormatter = SimpleDateFormat("MM/dd/yy", Locale.US)
    private var timeFormatter = SimpleDateFormat("hh:mma", Locale.US)
    //TODO Change to real dates from API, from last league date to map with additional fake dates
    private val dateDataList = listOf("", "", "January 1 2019", "January 2 2019", "January 3 2019",
            "January 4 2019", "January 5 2019", "January 6 2019", "January 7 2019",
            "January 8 2019", "", "")
    private val dateChooserAdapter: DateTimeChooserAdapter
    private var dateChooserLayoutManager: LinearLayoutManager? = null
    //To make date chooser work, it's height is needed
    //So it will start with empty values, and then set
    private var chooserAreaHeight: Int = 0

    init {
        LayoutInflater.from(context)
                .inflate(R.layout.view_choose_date_time_dialog, this)

        // The chooser area needs a fixed height in the layout, because the adapter sizes its top
        // and bottom padding items from it, and MATCH_PARENT or WRAP_CONTENT would arrive as
        // negative constants.
        chooserAreaHeight = findViewById<FrameLayout>(R.id.chooser_area).layoutParams.height
        dateChooserAdapter = DateTimeChooserAdapter(context, dateDataList, chooserAreaHeight)
        dateChooserLayoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.date_recycler).adapter = dateChooserAdapter
        findViewById<RecyclerView>(R.id.date_recycler).layoutManager = dateChooserLayoutManager

        //Somewhat hacky way to make scroll work, when user drags lists it sets in the center
        findViewById<RecyclerView>(R.id.date_recycler).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            var hasEnded = false;

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                hasEnded = newState == RecyclerView.SCROLL_STATE_IDLE
                if (hasEnded) {
                    // When scrolling stops, the list snaps to the middle of the adapter's tracked
                    // visible range. For example, 3..7 gives an offset of 2 and position 5, and
                    // that item's top is placed half the area height plus half the selector height
                    // below the list top.
                    val positionOffset = (dateChooserAdapter.visibleFromToPositions!!.second - dateChooserAdapter.visibleFromToPositions!!.first) / 2
                    val positionToScroll = dateChooserAdapter.visibleFromToPositions!!.first + positionOffset
                    dateChooserLayoutManager!!.scrollToPositionWithOffset(positionToScroll, chooserAreaHeight / 2 + dateChooserAdapter.selectionViewHeightPx / 2)
                }
            }
        })

        initViews()
    }

    /**
     * Writes the parsed field values into calendar itself, since the val holds the same instance,
     * and returns it; parse throws ParseException if a field does not match its format.
     */
    fun getCalendarFromEditFields(): Calendar {
        val calendarCopy = calendar
        val date = dateFormatter.parse(findViewById<EditText>(R.id.selectDateET).text.toString())
        val calendarDate = Calendar.getInstance()
        calendarDate.time = date
        val time = timeFormatter.parse(findViewById<EditText>(R.id.selectTimeET).text.toString())
        val calendarTime = Calendar.getInstance()
        calendarTime.time = time

        calendarCopy.set(Calendar.YEAR, calendarDate.get(Calendar.YEAR))
        calendarCopy.set(Calendar.MONTH, calendarDate.get(Calendar.MONTH))
        calendarCopy.set(Calendar.DAY_OF_MONTH, calendarDate.get(Calendar.DAY_OF_MONTH))
        calendarCopy.set(Calendar.MINUTE, calendarTime.get(Calendar.MINUTE))
        // The 12-hour HOUR plus AM_PM rebuild the hour, so "03:07PM" gives 15:07, while seconds
        // and milliseconds keep calendar's earlier values.
        calendarCopy.set(Calendar.HOUR, calendarTime.get(Calendar.HOUR))
        calendarCopy.set(Calendar.AM_PM, calendarTime.get(Calendar.AM_PM))

        return calendarCopy
    }

    private fun initViews() {
        findViewById<EditText>(R.id.selectDateET).onFocusChangeListener = object : OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if (hasFocus) {
                    initDatePicker()
                }
            }

        }
        findViewById<EditText>(R.id.selectTimeET).onFocusChangeListener = object : OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if (hasFocus) {
                    initTimePicker()
                }
            }

        }
    }

    private fun initDatePicker() {
        DatePickerDialog(context, datePickListener, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)).show()
    }

    private fun initTimePicker() {
        // The dialog is seeded with the 24-hour value, and false makes it show 12-hour mode.
        TimePickerDialog(context, timePickListener, calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE), false).show()
    }

    /**
     * The comparison allows a 1 ms margin, so a maximum of 1000 rejects 1002 but lets 1001 pass. A
     * rejected value resets calendar to the bound, which overwrites the pick because callers pass
     * calendar itself, and then the callback reopens the picker. The early return limits each call
     * to one bound.
     */
    private fun checkDateValidity(newCalendar: Calendar, onNotValidResult: () -> Unit) {
        if (newCalendar.timeInMillis > maximumTimeMillis + 1) {
            calendar.timeInMillis = maximumTimeMillis
            updateLabel()
            onNotValidResult.invoke()
            return
        }
        if (newCalendar.timeInMillis < minimumTimeMillis - 1) {
            calendar.timeInMillis = minimumTimeMillis
            updateLabel()
            onNotValidResult.invoke()
        }
    }


    //Date pick listener, the selected date is set here
    //Add here all date types checks
    private val datePickListener = object : DatePickerDialog.OnDateSetListener {
        override fun onDateSet(view: DatePicker?, year: Int, monthOfYear: Int,
                               dayOfMonth: Int) {
            // monthOfYear is zero-based, matching Calendar.MONTH.
            calendar.apply {
                set(Calendar.YEAR, year)
                set(Calendar.MONTH, monthOfYear)
                set(Calendar.DAY_OF_MONTH, dayOfMonth)
            }
            checkDateValidity(calendar) { initDatePicker() }
            updateLabel()
        }
    }

    private val timePickListener = object : TimePickerDialog.OnTimeSetListener {

        override fun onTimeSet(view: TimePicker?, hour: Int, minute: Int) {
            calendar.apply {
                set(Calendar.HOUR_OF_DAY, hour)
                set(Calendar.MINUTE, minute)
            }
            checkDateValidity(calendar) { initTimePicker() }
            updateLabel()
        }
    }

    /**
     * This field text is the only state that getCalendarFromEditFields reads back.
     */
    private fun updateLabel() {
        findViewById<EditText>(R.id.selectDateET)
                .setText(dateFormatter.format(calendar.time))
        findViewById<EditText>(R.id.selectTimeET)
                .setText(timeFormatter.format(calendar.time))
    }

}
