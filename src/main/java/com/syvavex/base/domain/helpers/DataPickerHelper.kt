package com.syvavex.base.domain.helpers

import android.app.AlertDialog
import android.app.Dialog
import android.widget.DatePicker
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.syvavex.base.R
import com.syvavex.base.manageaccount.BalanceActivity
import java.util.Calendar
import java.util.GregorianCalendar

/**
 * A class that manages the data picker functionality of an activity in the Syvavex app.
 * The constructor takes in an AppCompatActivity as a parameter.
 * @param activity The activity that will be managing the data picker.
 * The launchDataPicker function sets up the data picker for the activity.
 * It creates two dialogs, one for selecting the start date and the other for selecting the end date.
 * The dialogs are then shown when the activity's start and end date fields are clicked.
 * The onSubmit function updates the balance activity with the selected start and end dates.
 * The firstUpdate function sets the default start and end dates and updates the balance activity.
 */
class DataPickerHelper(private val activity: AppCompatActivity) {
    private var startDatePicker: DatePicker? = null
    private var endDatePicker: DatePicker? = null

    /**
     * This function initializes two date pickers, one for start date and one for end date,
     * and sets click listeners on the date fields that open the matching date picker dialog.
     */
    fun launchDataPicker() {
        startDatePicker = DatePicker(activity)
        endDatePicker = DatePicker(activity)
        // The pickers are created before the dialogs, so the dialogs and the start/end check share
        // these same instances.
        val startDateDialog = createDialog(startDatePicker!!, R.string.from)
        val endDateDialog = createDialog(endDatePicker!!, R.string.To)
        activity.findViewById<EditText>(R.id.startEdit)?.let { editText ->
            editText.setOnClickListener { startDateDialog.show() }
        }
        activity.findViewById<EditText>(R.id.endEdit)?.let { editText ->
            editText.setOnClickListener { endDateDialog.show() }
        }
    }

    /**
     * This function creates and returns an AlertDialog that contains a DatePicker and sets it up with a title and buttons.
     */
    private fun createDialog(dataPicker: DatePicker, titleId: Int): Dialog {
        return AlertDialog.Builder(activity).apply {
            setCancelable(true)
            setView(dataPicker)
            setTitle(titleId)
            setPositiveButton(R.string.ok) { _, _ ->
                val year = dataPicker.year
                val month = dataPicker.month
                val day = dataPicker.dayOfMonth
                val newCal = Calendar.getInstance()
                // Time is set to midnight, but seconds and milliseconds keep the values from
                // getInstance, so two calls for the same day can differ below one minute.
                newCal.set(year, month, day, 0, 0)
                // Compares by identity with the start picker field to decide which text field
                // receives the formatted date; any other picker writes to endEdit.
                if (dataPicker == startDatePicker) {
                    // If BalanceActivity.df is null, setText receives null and the field is
                    // cleared.
                    activity.findViewById<EditText>(R.id.startEdit)?.setText(BalanceActivity.df?.format(newCal.time))
                } else {
                    activity.findViewById<EditText>(R.id.endEdit)?.setText(BalanceActivity.df?.format(newCal.time))
                }
            }
            setNegativeButton(R.string.cancel) { dialogInterface, _ -> dialogInterface.dismiss() }
        }.create()
    }

    /**
     * Function called when the user submits the selected start and end dates.
     * Calls the refresh() method of BalanceActivity to update the balance information for the selected date range.
     */
    fun onSubmit() {
        // A picker that was never created falls back to year 0, month 0, day 0, which
        // GregorianCalendar leniently normalizes to a date before year 0, not to today.
        val startCal = GregorianCalendar(
            startDatePicker?.year ?: 0,
            startDatePicker?.month ?: 0,
            startDatePicker?.dayOfMonth ?: 0
        )
        val endCal = GregorianCalendar(
            endDatePicker?.year ?: 0,
            endDatePicker?.month ?: 0,
            endDatePicker?.dayOfMonth ?: 0
        )
        (activity as BalanceActivity).refresh(startCal, endCal)
    }

    /**
     * This function is used for the initial update of the activity's date pickers.
     * It sets the start date to 3 days before the current date and the end date to the current date.
     * It then calls the BalanceActivity.refresh() function to update the activity's display with the new date range.
     */
    fun firstUpdate() {
        val endCal = GregorianCalendar()
        // The start date is three days before today: today being 10 March gives 7 March, and
        // Calendar.add rolls across month and year boundaries (2 January gives 30 December).
        val startCal = GregorianCalendar().apply { add(Calendar.DATE, -3) }
        // Runs only after launchDataPicker has created the pickers; called earlier, the pickers
        // stay unset while refresh still gets the default range.
        startDatePicker?.init(startCal.get(Calendar.YEAR), startCal.get(Calendar.MONTH), startCal.get(Calendar.DATE), null)
        endDatePicker?.init(endCal.get(Calendar.YEAR), endCal.get(Calendar.MONTH), endCal.get(Calendar.DATE), null)
        (activity as BalanceActivity).refresh(startCal, endCal)
    }
}
