/*
 * Shows the replies of one forum topic as a vertical list and reloads them each time the screen
 * resumes. The topic id travels in the launching intent. onResume reads it, asks the presenter for
 * the reply list, and feeds the thread, the cantpost value and the posts into the adapter. The
 * create button reuses the same id to open the reply editor.
 */
package com.syvavex.base.forum.ui.replyList

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.syvavex.base.BaseActivity
import com.syvavex.base.R
import com.syvavex.base.forum.presentation.TopicPresenter
import com.syvavex.base.forum.ui.ForumCreateActivity
import com.syvavex.base.forum.ui.replyList.recycler.ReplyListAdapter
import com.zenberel.utils.ButtonPlus

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ReplyListActivity : BaseActivity() {

    companion object {
        private const val TOPIC_ID_ARG = "topic_id"

        /**
         * Starts the screen itself rather than returning an instance. The id is stored under
         * TOPIC_ID_ARG, which both onResume and the create button read back.
         */
        fun newInstance(context: Context, topicId: String) {
            val intent = Intent(context, ReplyListActivity::class.java)
            intent.putExtra(TOPIC_ID_ARG, topicId)
            context.startActivity(intent)
        }
    }

    private val presenter = TopicPresenter()

    private var adapter: ReplyListAdapter = ReplyListAdapter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reply_list)

        val replyListView = findViewById<RecyclerView>(R.id.content)

        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        replyListView.layoutManager = layoutManager
        replyListView.adapter = adapter

        initControls(this)
    }

    override fun isAuthorizationRequires(): Boolean {
        return true
    }

    override fun onResume() {
        super.onResume()
        // The progress bar is shown before the request and hidden at the end of the callback,
        // whether or not data arrived.
        CoroutineScope(Dispatchers.Main).launch {
            findViewById<View>(R.id.gcProgressBar).visibility = View.VISIBLE
            // The !! throws if the screen was started without a topic id, so newInstance should be
            // the way in.
            val id = intent.getStringExtra(TOPIC_ID_ARG)!!
            presenter.getReplyList(id) { data, error ->
                data?.thread?.let {
                    adapter.setTopic(it)
                }

                data?.cantpost?.let {
                    adapter.setCantPost(it)
                }

                data?.posts?.let {
                    adapter.setReplyList(it.toMutableList())
                }

                // This reads the adapter rather than the response, so a cantpost value from an
                // earlier load still applies. The button is only ever made visible here, never
                // hidden.
                if (adapter.getCantPost().equals("none")) {
                    findViewById<ButtonPlus>(R.id.createButton).visibility = View.VISIBLE
                }

                findViewById<View>(R.id.gcProgressBar).visibility = View.GONE
            }
        }
    }

    fun initControls(context: Context) {
        findViewById<ButtonPlus>(R.id.backButton).setOnClickListener {
            finish()
        }

        findViewById<ButtonPlus>(R.id.createButton).setOnClickListener {
            ForumCreateActivity.newInstance(this, intent.getStringExtra(TOPIC_ID_ARG), "reply")
        }

        // The title is the game name plus "-Forum", so "Chess" becomes "Chess-Forum".
        val gameName = context.getString(R.string.game_name) + "-Forum"
        findViewById<TextView>(R.id.forumTitle).text = gameName
    }

}
