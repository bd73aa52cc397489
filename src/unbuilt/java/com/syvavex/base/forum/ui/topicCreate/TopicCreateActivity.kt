/*
 * Collects a title and message for a new topic and submits them through TopicRepository.
 * newInstance puts the forum id into the launching Intent as a Long extra, and onCreate inflates
 * the layout and wires the back and create buttons. Create checks both fields, then on the main
 * dispatcher shows a progress dialog, calls createTopic with the two texts and finishes the
 * activity.
 */
package com.syvavex.base.forum.ui.topicCreate

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.syvavex.base.BaseActivity
import com.syvavex.base.R
import com.syvavex.base.forum.data.TopicRepository
import com.zenberel.utils.MessageBox
import com.zenberel.utils.SafeProgressDialog
import kotlinx.android.synthetic.main.activity_topic_create.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TopicCreateActivity : BaseActivity() {

    private val topicRepository = TopicRepository()

    companion object {
        private const val FORUM_ID_ARG = "forum_id"
        fun newInstance(context: Context, forumId : Long) {
            val starter = Intent(context, TopicCreateActivity::class.java)
            starter.putExtra(FORUM_ID_ARG, forumId)
            context.startActivity(starter)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_topic_create)
        initControls(this)
    }

    override fun isAuthorizationRequires() = true

    private fun proceedCreateTopic() {
        // Title is checked before message: an empty title stops there, so a blank message is only
        // reported once a title has been entered.
        if (titleET.text.isEmpty()) {
            MessageBox.show("", "Please, enter the title for you topic")
        } else if (messageET.text.isEmpty()) {
            MessageBox.show("", "Please, enter the message for you topic")
        } else {
            CoroutineScope(Dispatchers.Main).launch {
                val progress = SafeProgressDialog.show(this@TopicCreateActivity, "Loading", "Please wait")
                try {
                    topicRepository.createTopic(titleET.text.toString(), messageET.text.toString())
                } finally {
                    progress.dismiss()
                    finish()
                }
            }
        }
    }

    fun initControls(context: Context) {
        // Leaves without creating a topic; entered text is discarded with the activity.
        backButton.setOnClickListener {
            finish()
        }

        createButton.setOnClickListener {
            createButton.isEnabled = false
            proceedCreateTopic()
            createButton.isEnabled = true
        }
    }
}
