/*
 * Collects a title and message for a reply to one topic and submits them through TopicRepository.
 * newInstance puts the topic id into the launching Intent, and onCreate inflates the layout and
 * wires the buttons. The create button first checks both fields. It then starts a main-dispatcher
 * coroutine that shows a progress dialog, calls createReply and closes the screen.
 */
package com.syvavex.base.forum.ui.replyCreate

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.syvavex.base.BaseActivity
import com.syvavex.base.R
import com.syvavex.base.forum.data.TopicRepository
import com.zenberel.utils.MessageBox
import com.zenberel.utils.SafeProgressDialog
import kotlinx.android.synthetic.main.activity_reply_create.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ReplyCreateActivity : BaseActivity() {

    private val topicRepository = TopicRepository()

    companion object {
        private const val TOPIC_ID_ARG = "topic_id"
        // Starts the activity rather than returning an instance; the topic id travels as a String
        // extra under TOPIC_ID_ARG and is read back only when the reply is submitted.
        fun newInstance(context: Context, topicId: String) {
            val starter = Intent(context, ReplyCreateActivity::class.java)
            starter.putExtra(TOPIC_ID_ARG, topicId)
            context.startActivity(starter)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reply_create)
        initControls(this)
    }

    override fun isAuthorizationRequires() = true

    private fun proceedCreateReply() {
        // Only the first empty field is reported: with both fields blank, just the title prompt
        // appears and nothing is sent.
        if (titleET.text.isEmpty()) {
            MessageBox.show("", "Please, enter the title for you reply")
        } else if (messageET.text.isEmpty()) {
            MessageBox.show("", "Please, enter the message for you reply")
        } else {
            CoroutineScope(Dispatchers.Main).launch {
                val progress = SafeProgressDialog.show(this@ReplyCreateActivity, "Loading", "Please wait")
                try {
                    topicRepository.createReply(intent.getStringExtra(TOPIC_ID_ARG), titleET.text.toString(), messageET.text.toString())
                } finally {
                    progress.dismiss()
                    finish()
                }
            }
        }
    }

    fun initControls(context: Context) {
        // Closes the screen without sending anything typed so far.
        backButton.setOnClickListener {
            finish()
        }

        createButton.setOnClickListener {
            createButton.isEnabled = false
            proceedCreateReply()
            createButton.isEnabled = true
        }
    }
}
