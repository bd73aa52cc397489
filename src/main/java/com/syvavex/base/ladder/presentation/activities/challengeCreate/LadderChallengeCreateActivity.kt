/*
 * Lets the user pick a start time between 24 and 48 hours ahead and write a note, then creates a
 * challenge against the opponent id from the launch intent. The date dialog chains into the time
 * dialog, and onTimeSet checks the chosen moment against bounds built from the snapshot
 * initCalendar took. A valid choice is left in the shared Calendar c, which proceedCreateChallenge
 * hands to ChallengeRepository. Because getMinTime and getMaxTime overwrite c, the chosen time has
 * to be written back after them.
 */
package com.syvavex.base.ladder.presentation.activities.challengeCreate

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.DatePicker
import android.widget.EditText
import android.widget.TextView
import android.widget.TimePicker
import com.syvavex.base.BaseActivity
import com.syvavex.base.R
import com.syvavex.base.ladder.data.ChallengeRepository
import com.syvavex.base.ladder.presentation.activities.challengeList.LadderChallengeListActivity
import com.zenberel.utils.ButtonPlus
import com.zenberel.utils.MessageBox
import com.zenberel.utils.SafeProgressDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Calendar

class LadderChallengeCreateActivity : BaseActivity(), DatePickerDialog.OnDateSetListener,
    TimePickerDialog.OnTimeSetListener {


    companion object {
        private const val OPPONENT_ID_ARG = "opponent_id"

        /**
         * Starts this screen from any context; the opponent id travels as a long extra that
         * onCreate reads back.
         */
        fun newInstance(context: Context, opponentId: Long) {
            Intent(context, LadderChallengeCreateActivity::class.java).apply {
                putExtra(OPPONENT_ID_ARG, opponentId)
                context.startActivity(this)
            }
        }
    }


    /**
     * Shared calendar: it holds the snapshots used for bound checks and, after a valid onTimeSet,
     * the chosen start time sent by proceedCreateChallenge.
     */
    lateinit var c: Calendar
    var currentYear = 0
    var currentMonth = 0
    var currentDay = 0
    var currentHour = 0
    var currentMinute = 0

    var selectYear = 0
    var selectMonth = 0
    var selectDay = 0
    private lateinit var datePickerDialog: DatePickerDialog
    private var opponentId = 0L
    private lateinit var timePickerDialog: TimePickerDialog
    private val challengeRepository = ChallengeRepository()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ladder_challenge_create)
        initCalendar()
        datePickerDialog =
            DatePickerDialog(this, this, currentYear, currentMonth, currentDay)
        timePickerDialog =
            TimePickerDialog(this, this, currentHour, currentMinute, false)
        // A missing extra gives 0, which the challenge button treats as no opponent and ignores.
        opponentId = intent.getLongExtra(OPPONENT_ID_ARG, 0)
        findViewById<ButtonPlus>(R.id.chooseTimeButton).setOnClickListener {
            showDataDialog()
        }
        findViewById<ButtonPlus>(R.id.challengeButton).setOnClickListener {
            if (opponentId != 0L) {
                // Disabled to block double submission; each path through proceedCreateChallenge
                // turns it back on.
                findViewById<ButtonPlus>(R.id.challengeButton)!!.isEnabled = false
                proceedCreateChallenge()
            }
        }
    }

    fun showDataDialog() {
        // Refresh the snapshot so the bounds follow the clock each time the dialog opens. Calendar
        // rolls the extra hours over, e.g. at 15:30 on the 10th the range runs from 15:30 on the
        // 11th to 15:30 on the 12th. The picker limits only whole days, so the hour is checked in
        // onTimeSet.
        initCalendar()
        // Selectable range: 24 to 48 hours from now
        c.set(
            currentYear,
            currentMonth,
            currentDay,
            currentHour + 24,
            currentMinute
        )
        datePickerDialog.getDatePicker().setMinDate(c.timeInMillis)
        c.set(
            currentYear,
            currentMonth,
            currentDay,
            currentHour + 48,
            currentMinute
        )
        datePickerDialog.getDatePicker().setMaxDate(c.timeInMillis)
        datePickerDialog.show()
    }

    fun initCalendar() {
        c = Calendar.getInstance()
        currentYear = c.get(Calendar.YEAR)
        currentMonth = c.get(Calendar.MONTH)
        currentDay = c.get(Calendar.DAY_OF_MONTH)
        currentHour = c.get(Calendar.HOUR_OF_DAY)
        currentMinute = c.get(Calendar.MINUTE)
    }

    /**
     * Earliest allowed start, taken from the last snapshot rather than the live clock; like
     * getMaxTime, it overwrites c.
     */
    fun getMinTime(): Long {
        c.set(
            currentYear,
            currentMonth,
            currentDay,
            currentHour + 24,
            currentMinute
        )
        return c.timeInMillis
    }

    fun getMaxTime(): Long {
        c.set(
            currentYear,
            currentMonth,
            currentDay,
            currentHour + 48,
            currentMinute
        )
        return c.timeInMillis
    }


    private fun proceedCreateChallenge() {
        // An empty label means no valid time is chosen, since onTimeSet clears it on rejection.
        if (findViewById<TextView>(R.id.selectTimeText)!!.text.length == 0) {
            MessageBox.show("Error", "Please, select date of challenge")
            findViewById<ButtonPlus>(R.id.challengeButton)!!.isEnabled = true
        } else {
            if (findViewById<EditText>(R.id.noteET).text.length == 0) {
                MessageBox.show("Error", "Please, enter the message for you opponent")
                findViewById<ButtonPlus>(R.id.challengeButton)!!.isEnabled = true
            } else {
                // Runs on the main thread. The progress dialog is dismissed and the button
                // re-enabled whether the request succeeds or throws, and a failure is only
                // printed.
                CoroutineScope(Dispatchers.Main).launch {
                    val dialog = SafeProgressDialog.show(this@LadderChallengeCreateActivity,
                        "Loading", "Please wait")
                    try {
                        challengeRepository.createChallenge(opponentId,c,findViewById<EditText>(R.id.noteET).text.toString(), )
                        LadderChallengeListActivity.newInstance(this@LadderChallengeCreateActivity)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    dialog.dismiss()
                    findViewById<ButtonPlus>(R.id.challengeButton)!!.isEnabled = true
                }
            }
        }
    }

    override fun onDateSet(view: DatePicker, year: Int, month: Int, dayOfMonth: Int) {
        selectYear = year
        selectMonth = month
        selectDay = dayOfMonth
        // The time dialog always opens at the snapshot's hour and minute, not at the previous
        // choice.
        timePickerDialog.updateTime(currentHour, currentMinute)
        timePickerDialog.show()
    }

    override fun onTimeSet(view: TimePicker, hourOfDay: Int, minute: Int) {
        c.set(
            selectYear,
            selectMonth,
            selectDay,
            hourOfDay,
            minute
        )
        val selectedTimeInMillis: Long = c.getTimeInMillis()
        // Bounds are measured from the snapshot taken when the date dialog opened, not from the
        // moment of this check.
        if (getMinTime() > selectedTimeInMillis) {
            MessageBox.show("Error", "There must be more than 24 hours before the start of the challenge.")
            findViewById<TextView>(R.id.selectTimeText).text = ""
        } else if (getMaxTime() < selectedTimeInMillis) {
            MessageBox.show("Error", "Before the start of the challenge there should be less than 48 hours")
            findViewById<TextView>(R.id.selectTimeText).text = ""
        } else {
            // Restores the chosen time, because getMinTime and getMaxTime just overwrote c;
            // proceedCreateChallenge sends c as it stands.
            c.set(
                selectYear,
                selectMonth,
                selectDay,
                hourOfDay,
                minute
            )
            //time set successfully/ok
            val sdf = SimpleDateFormat("MMM d yyyy hh:mm a")
            // hh with a gives a 12-hour clock, so hour 15, minute 5 shows as 03:05 PM.
            findViewById<TextView>(R.id.selectTimeText).text = sdf.format(c.time)
        }
    }

    override fun isAuthorizationRequires(): Boolean {
        return true
    }
}
