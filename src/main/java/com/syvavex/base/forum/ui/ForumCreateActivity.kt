/*
 * Lets a signed-in user write either a new forum topic or a reply, chosen by the mode extra that
 * newInstance passes in. initControls sets the heading and wires the create button, which disables
 * itself and runs the topic or reply path. Each path checks the title, then the message, and
 * either reports the empty field or shows a progress dialog and sends the request through
 * TopicPresenter. When the presenter answers, finishAction closes the dialog and shows an alert
 * whose callback finishes the activity, with or without an error message.
 */
package com.syvavex.base.forum.ui

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import com.syvavex.base.BaseActivity
import com.syvavex.base.R
import com.syvavex.base.forum.presentation.TopicPresenter
import com.syvavex.base.ui.dialogs.DialogHelper
import com.zenberel.utils.ButtonPlus
import com.zenberel.utils.MessageBox
import com.zenberel.utils.SafeProgressDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ForumCreateActivity : BaseActivity() {

    /**
     * Tells BaseActivity this screen requires authorization; the presenter takes the user and
     * session from HTTPClient when sending.
     */
    override fun isAuthorizationRequires() = true

    internal val presenter: TopicPresenter = TopicPresenter()

    companion object {
        // topicId defaults to null, which suits "topic" mode; initControls treats any modeCreate
        // other than "topic" as reply mode, and that mode needs a topic id.
        fun newInstance(context: Context, topicId: String? = null, modeCreate: String) {
            Intent(context, ForumCreateActivity::class.java).apply {
                putExtra(MODE_CREATE, modeCreate)
                putExtra(ID_ARG, topicId)
            }.also { intent -> context.startActivity(intent) }
        }

        // The keys are private, so callers must go through newInstance to set the extras this
        // activity reads.
        private const val ID_ARG = "topic_id"
        private const val MODE_CREATE = "modeCreate"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // initControls runs after setContentView because it looks up views in this layout by id.
        setContentView(R.layout.activity_reply_create)
        initControls()
    }

    private fun proceedCreateReply() {
        // The title is checked first and the message second, so one click shows at most one
        // message box; text made only of spaces counts as non-empty and passes.
        if (findViewById<EditText>(R.id.titleET).text.isEmpty()) {
            MessageBox.show(
                "",
                "Please, enter the title for you reply")
            // Re-enabled because the click handler disabled the button before calling in; without
            // this the user could not retry.
            findViewById<ButtonPlus>(R.id.createButton).isEnabled = true
        } else {
            if (findViewById<EditText>(R.id.messageET).text.isEmpty()) {
                MessageBox.show(
                    "",
                    "Please, enter the message for you reply")
                findViewById<ButtonPlus>(R.id.createButton).isEnabled = true
            } else {
                // The dialog is shown inside a Main-dispatcher coroutine and reaches the callback
                // as it, so finishAction dismisses that same dialog.
                CoroutineScope(Dispatchers.Main).launch {
                    SafeProgressDialog.show(this@ForumCreateActivity, "Loading", "Please wait")
                        .also {
                            // The topic id comes from the intent extra set by newInstance; the
                            // topic's reply list always gives it in reply mode.
                            presenter.createReply(intent.getStringExtra(ID_ARG)!!,
                                findViewById<EditText>(R.id.titleET).text.toString(),
                                findViewById<EditText>(R.id.messageET).text.toString()) { replyList, throwable ->
                                finishAction(message = throwable?.message, progressDialog =  it)
                            }
                        }
                }
            }
        }
    }

    /**
     * Same validation order as proceedCreateReply, but no topic id is sent; the presenter adds the
     * current game id instead.
     */
    private fun proceedCreateTopic() {
        if (findViewById<EditText>(R.id.titleET).text.isEmpty()) {
            MessageBox.show(
                "",
                "Please, enter the title for you topic")
            findViewById<ButtonPlus>(R.id.createButton).isEnabled = true
        } else {
            if (findViewById<EditText>(R.id.messageET).text.isEmpty()) {
                MessageBox.show(
                    "",
                    "Please, enter the message for you topic")
                findViewById<ButtonPlus>(R.id.createButton).isEnabled = true
            } else {
                CoroutineScope(Dispatchers.Main).launch {
                    SafeProgressDialog.show(this@ForumCreateActivity, "Loading", "Please wait")
                        .also {
                            // The returned topic list is unused; only the throwable's message,
                            // which is null on success, reaches finishAction.
                            presenter.createTopic( findViewById<EditText>(R.id.titleET).text.toString(),
                                findViewById<EditText>(R.id.messageET).text.toString())  { topicList, throwable ->
                                finishAction(message = throwable?.message, progressDialog =  it)
                            }
                        }
                }
            }
        }
    }

    /**
     * Dismisses the caller's dialog first, then shows the alert; finish runs only from the alert's
     * callback.
     */
    fun finishAction(message : String? = null, progressDialog: ProgressDialog){
        progressDialog.dismiss()
        showAlertDialog(message = message,  callback = { finish() })
    }

    private fun showAlertDialog(message: String? = null, callback: () -> Unit) {
        DialogHelper(this)
            .showPendingApprovalAlert(message, callback)
    }

    fun initControls() {
        // String?.equals handles null, so a missing mode extra gives false; any mode other than
        // exactly "topic" gets the reply heading and path.
        if(intent.getStringExtra(MODE_CREATE).equals("topic")){
            findViewById<TextView>(R.id.titleTextView).text = getString(R.string.create_new_topic)
        }else{
            findViewById<TextView>(R.id.titleTextView).text = getString(R.string.create_new_reply)
        }

        findViewById<ButtonPlus>(R.id.backButton).setOnClickListener { finish() }

        findViewById<ButtonPlus>(R.id.createButton).apply {
            setOnClickListener {
                // The button stays disabled while the request runs; its reply closes the screen,
                // and a field left empty enables the button again.
                isEnabled = false
                // The mode is read again at click time with the same rule as the heading, so the
                // heading and the request always match.
                if(intent.getStringExtra(MODE_CREATE).equals("topic")){
                    proceedCreateTopic()
                }else{
                    proceedCreateReply()
                }
            }
        }
    }
}
