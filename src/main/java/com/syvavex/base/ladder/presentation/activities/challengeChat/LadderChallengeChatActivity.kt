/*
 * Shows the chat for one ladder challenge, identified by an id passed as an intent extra.
 * updateChat loads the challenge info, fills the message list and the status and time fields, and
 * shows or hides the message box and the withdraw and reschedule buttons from the info's flags.
 * Sending, withdrawing and rescheduling each call ChallengeRepository in a coroutine on the main
 * dispatcher; sending and rescheduling then reload through updateChat, while withdrawing closes
 * the screen. Rescheduling goes from the date picker to the time picker, and both share the
 * Calendar c and the current* snapshot that initCalendar fills.
 */
package com.syvavex.base.ladder.presentation.activities.challengeChat

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.DatePicker
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.TimePicker

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.syvavex.base.BaseActivity
import com.syvavex.base.R
import com.syvavex.base.ladder.data.ChallengeRepository
import com.syvavex.base.ladder.presentation.activities.challengeChat.recycler.ChallengeChatAdapter
import com.zenberel.utils.ButtonPlus
import com.zenberel.utils.MessageBox
import com.zenberel.utils.SafeProgressDialog

import java.util.Calendar

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class LadderChallengeChatActivity : BaseActivity(), DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    companion object {
        private const val CHALLENGE_ID_ARG = "challenge_id"

        /**
         * Starts the activity instead of returning an instance; the id travels under
         * CHALLENGE_ID_ARG and is read back with a default of -1 by every repository call here.
         */
        fun newInstance(context: Context, challengeId: Long) {
            val intent = Intent(context, LadderChallengeChatActivity::class.java)
            intent.putExtra(CHALLENGE_ID_ARG, challengeId)
            context.startActivity(intent)
        }
    }

    val challengeRepository = ChallengeRepository()
    /**
     * Created once with the activity; each successful updateChat replaces its talks list.
     */
    private var adapter = ChallengeChatAdapter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ladder_challenge_chat)
        val recycler = findViewById<RecyclerView>(R.id.messageRecycler)
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = adapter

        val swipeRefresh = findViewById<SwipeRefreshLayout>(R.id.swipeToRefresh)
        swipeRefresh.setOnRefreshListener {
            updateChat()
        }
        // Initial load; pull-to-refresh reuses updateChat, which turns the refresh indicator off
        // only after a load succeeds.
        updateChat()

        findViewById<ButtonPlus>(R.id.sendButton).setOnClickListener {
            CoroutineScope(Dispatchers.Main).launch {
                try {
                    challengeRepository.postMessage(intent.getLongExtra(CHALLENGE_ID_ARG, -1), findViewById<EditText>(R.id.message_et).text.toString())
                    // updateChat only launches a coroutine and returns, so the input is cleared
                    // before the reload finishes; if postMessage throws, the typed text stays in
                    // place.
                    delay(50)
                    updateChat()
                    findViewById<EditText>(R.id.message_et).setText("")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        // current* still hold their initial zeros here, because initCalendar runs only from
        // showDataDialog; the date range is applied there and the time is reset in onDateSet.
        datePickerDialog = DatePickerDialog(this, this, currentYear, currentMonth, currentDay)
        timePickerDialog = TimePickerDialog(this, this, currentHour, currentMinute, false)

        findViewById<ButtonPlus>(R.id.changeTimeButtnon).setOnClickListener {
            showDataDialog()
            CoroutineScope(Dispatchers.Main).launch {
            }
        }

        findViewById<ButtonPlus>(R.id.backButton).setOnClickListener {
            onBackPressed()
        }
        findViewById<ButtonPlus>(R.id.withDrawButton).setOnClickListener {
            CoroutineScope(Dispatchers.Main).launch {

                // The progress dialog is dismissed and the screen closed whether or not
                // drawChallenge threw.
                val dialog = SafeProgressDialog.show(
                    this@LadderChallengeChatActivity,
                    "Loading",
                    "Please wait"
                )
                try {
                    challengeRepository.drawChallenge(intent.getLongExtra(CHALLENGE_ID_ARG, -1))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                delay(50)
                dialog.dismiss()
                onBackPressed()
            }
        }
    }


    fun updateChat() {
        // On failure the exception is logged and every view keeps its previous state.
        CoroutineScope(Dispatchers.Main).launch {
            val info = try {
                challengeRepository.getChallengeInfo(intent.getLongExtra(CHALLENGE_ID_ARG, -1))
            } catch (e: Exception) {
                e.printStackTrace()
                return@launch
            }
            // Flags arrive as strings and only "1" counts as true; this branch never hides the
            // message box, so once shown it stays visible.
            if (info.canwrite == "1") {
                findViewById<LinearLayout>(R.id.messageBox).visibility = View.VISIBLE
            }
            // The withdraw and change-time buttons are always shown or hidden together.
            if (info.canwithdraw == "1") {
                findViewById<ButtonPlus>(R.id.withDrawButton).visibility = View.VISIBLE
                findViewById<ButtonPlus>(R.id.changeTimeButtnon).visibility = View.VISIBLE
            } else {
                findViewById<ButtonPlus>(R.id.withDrawButton).visibility = View.GONE
                findViewById<ButtonPlus>(R.id.changeTimeButtnon).visibility = View.GONE
            }
            adapter.talks = info.talks.toMutableList()
            findViewById<SwipeRefreshLayout>(R.id.swipeToRefresh).isRefreshing = false
            findViewById<TextView>(R.id.statusValue).text = info.statelong
            findViewById<TextView>(R.id.challengeTime).text = info.meettime
            findViewById<TextView>(R.id.selectTimeET).text = info.expirationtime
        }
    }

    override fun isAuthorizationRequires(): Boolean {
        return true
    }

    /**
     * month is zero-based as in Calendar; the selection is stored for onTimeSet, and the time
     * picker opens preset to the snapshot's hour and minute.
     */
    override fun onDateSet(view: DatePicker?, year: Int, month: Int, day: Int) {
        selectYear = year
        selectMonth = month
        selectDay = day

        timePickerDialog.updateTime(currentHour, currentMinute)
        timePickerDialog.show()
    }

    override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
        // getMinTime/getMaxTime move the calendar, so take the bounds before setting the selection
        val min = getMinTime()
        val max = getMaxTime()
        // Only year through minute are set; seconds and milliseconds are kept from when
        // initCalendar created c.
        c.set(selectYear, selectMonth, selectDay, hourOfDay, minute)
        val time: Long = c.timeInMillis
        // Example: with a snapshot of 10:00 on day D, picking D at 14:30 is before the 15:00
        // minimum and shows the first error; any time after 10:00 on D+7 shows the second.
        if (min > time) {
            MessageBox.show("Error", "There must be more than 5 hours before the start of the challenge.")
        } else if (max < time) {
            MessageBox.show("Error", "Before the start of the challenge there should be less than 7 days")
        } else {
            CoroutineScope(Dispatchers.Main).launch {
                try {
                    // Passes c itself, which now holds the chosen date and time.
                    challengeRepository.changeChallenge(
                        intent.getLongExtra(
                            CHALLENGE_ID_ARG,
                            -1
                        ), c
                    )
                    updateChat()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }


    /**
     * Shared by all the date methods; getMinTime and getMaxTime overwrite it, so after either call
     * it holds that bound rather than the current time.
     */
    private lateinit var c: Calendar
    private var currentYear: Int = 0
    private var currentMonth: Int = 0
    private var currentDay: Int = 0
    private var currentHour: Int = 0
    private var currentMinute: Int = 0
    private lateinit var datePickerDialog: DatePickerDialog
    private lateinit var timePickerDialog: TimePickerDialog

    private var selectYear = 0
    private var selectMonth = 0
    private var selectDay = 0

    fun showDataDialog() {
        initCalendar()
        datePickerDialog.datePicker.minDate = getMinTime()
        datePickerDialog.datePicker.maxDate = getMaxTime()
        datePickerDialog.show()
    }

    /**
     * Takes a new snapshot of now; it must run before getMinTime or getMaxTime, which read
     * current* and write c.
     */
    fun initCalendar() {
        c = Calendar.getInstance()
        currentYear = c.get(Calendar.YEAR)
        currentMonth = c.get(Calendar.MONTH)
        currentDay = c.get(Calendar.DAY_OF_MONTH)
        currentHour = c.get(Calendar.HOUR_OF_DAY)
        currentMinute = c.get(Calendar.MINUTE)

    }

    // Earliest allowed start: five hours from now
    fun getMinTime(): Long {
        // Calendar is lenient by default, so an overflowing hour rolls into the next day: with
        // currentHour 22, the value 27 gives 03:00 the following day.
        c.set(
            currentYear,
            currentMonth,
            currentDay,
            currentHour + 5,
            currentMinute
        )
        return c.timeInMillis
    }

    // Latest allowed start: seven days (168 hours) from now
    fun getMaxTime(): Long {
        // With currentHour 10, 178 hours rolls forward to 10:00 seven days later at the same
        // minute.
        c.set(
            currentYear,
            currentMonth,
            currentDay,
            currentHour + 168,
            currentMinute
        )
        return c.timeInMillis
    }
}
