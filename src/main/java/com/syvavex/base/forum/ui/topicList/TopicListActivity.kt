/*
 * Shows a scrolling list of forum topics and fetches them through TopicPresenter on a main-thread
 * coroutine scope, at skip offsets that go up in steps of 20. Each onResume requests offset 0 and
 * resets the list. Stopping at the bottom of the list calls loadMore, which moves to the next
 * offset. Both paths pass their result to applyWithAdapter, which hands the cantpost flag and the
 * threads to the one shared adapter. The scope is cancelled in onDestroy.
 */
package com.syvavex.base.forum.ui.topicList

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.syvavex.base.BaseActivity
import com.syvavex.base.R
import com.syvavex.base.data.model.TopicList
import com.syvavex.base.forum.presentation.TopicPresenter
import com.syvavex.base.forum.ui.ForumCreateActivity
import com.syvavex.base.forum.ui.topicList.recycler.TopicListAdapter

import java.util.LinkedList

import kotlinx.android.synthetic.main.activity_topic_list.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class TopicListActivity : BaseActivity() {

    /**
     * Index of the last page requested; the offset sent is 20 times it, so pageInx 2 sends "40".
     * It goes back to 0 when a reload returns threads.
     */
    var pageInx = 0
    /**
     * The Main dispatcher lets the presenter callbacks change views directly.
     */
    val scope = CoroutineScope(Dispatchers.Main)
    private val presenter = TopicPresenter()
    /**
     * The single adapter that both loadMore and onResume fill; it is built with this activity as
     * its context.
     */
    private var adapter = TopicListAdapter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_topic_list)

        findViewById<RecyclerView>(R.id.content).let {
            it.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
            it.adapter = adapter
            it.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    // reached the bottom of the list and scrolling has stopped
                    if (!recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE) {
                        // Each idle stop at the bottom sends a new request, even when the last one
                        // returned nothing.
                        loadMore()
                    }
                }
            })
        }
        initControls(this)
    }

    // topics can be loaded for several times
    fun loadMore() {
        scope.launch {
            // The index is raised before the offset is computed, so the first call after a reset
            // asks for offset 20. A null result lowers it again, so the next bottom scroll retries
            // the same page.
            pageInx++
            val start = (20 * pageInx).toString()
            gcProgressBar.visibility = View.VISIBLE
            presenter.getTopicList(skipCount = start) { topicList, failure ->
                if (topicList == null) pageInx--
                applyWithAdapter(topicList)
                gcProgressBar.visibility = View.GONE
            }
        }
    }

    /**
     * Runs on every resume and requests offset 0 again; that first page replaces the list, so
     * returning to the screen shows the topics and reply counts afresh, and paging restarts.
     */
    override fun onResume() {
        super.onResume()
        scope.launch {
            gcProgressBar.visibility = View.VISIBLE
            // The list is cleared and paging reset only when the response has threads; a null
            // response or null threads keeps what is already shown.
            presenter.getTopicList(skipCount = "0") { topicList, failure ->
                topicList?.threads?.let { adapter.topicList = LinkedList(); pageInx = 0 }
                applyWithAdapter(topicList)
                gcProgressBar.visibility = View.GONE
            }
        }
    }

    /**
     * A null topicList leaves the adapter unchanged, but the button check still runs. A null
     * cantpost keeps the adapter's previous value.
     */
    private fun applyWithAdapter(topicList: TopicList?) {
        topicList?.let {
            it.cantpost?.let { adapter.cantPost = it }
            topicList.threads?.let { adapter.updateList(it.toMutableList()) }
        }
        // init createButton
        if (adapter.cantPost == "none")
            // The adapter starts with "No", so the button stays hidden until a response sets
            // cantpost to "none".
            createButton.visibility = View.VISIBLE
    }

    fun initControls(context: Context) {
        backButton.setOnClickListener { finish() }
        createButton.setOnClickListener {
            ForumCreateActivity.newInstance(this, null, "topic")
        }
        // The title is the game_name string followed by "-Forum".
        forumTitle.text = "${context.getString(R.string.game_name)}-Forum"
    }

    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
    }

    override fun isAuthorizationRequires() = true

    companion object {
        fun newInstance(context: Context) {
            context.startActivity(Intent(context, TopicListActivity::class.java))
        }
    }
}
