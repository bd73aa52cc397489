/*
 * Feeds a RecyclerView with one topic header row followed by one row per reply. Position 0 is
 * always the header, so getItemViewType, getItemCount and onBindViewHolder all shift replies down
 * by one. onCreateViewHolder picks the layout and holder class from the view type. Each setter
 * replaces its state and calls notifyDataSetChanged, so every visible row is rebound.
 */
package com.syvavex.base.forum.ui.replyList.recycler

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.syvavex.base.R
import com.syvavex.base.data.model.ReplyListItem
import com.syvavex.base.data.model.TopicListItem

import java.util.LinkedList

class ReplyListAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private companion object {
        const val HEADER_ITEM = 0
        const val ITEM = 1
    }

    private var topic: TopicListItem? = null
    /**
     * The list is held by reference: setReplyList stores the caller's list and getReplyList
     * returns that same list, so edits made outside show up only after a notify call.
     */
    private var replyList: MutableList<ReplyListItem> = LinkedList()
    private var cantPost: String? = "No"

    fun setTopic(topic: TopicListItem?) {
        this.topic = topic
        notifyDataSetChanged()
    }

    fun getTopic(): TopicListItem? {
        return topic
    }

    fun setReplyList(replyList: MutableList<ReplyListItem>) {
        this.replyList = replyList
        notifyDataSetChanged()
    }

    fun setCantPost(cantPost: String?) {
        this.cantPost = cantPost
        notifyDataSetChanged()
    }

    fun getReplyList(): MutableList<ReplyListItem> {
        return replyList
    }

    fun getCantPost(): String? {
        return cantPost
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == HEADER_ITEM) {
            val view = LayoutInflater.from(context)
                .inflate(R.layout.view_holder_replies_header_item, parent, false)
            ReplyListHeaderViewHolder(view)
        } else {
            val view = LayoutInflater.from(context)
                .inflate(R.layout.view_holder_replies_list_item, parent, false)
            ReplyListItemViewHolder(view)
        }
    }

    override fun getItemCount(): Int {
        // With three replies this returns 4, because the header row is counted even when topic is
        // null or the list is empty.
        return replyList.size + 1 //Additional view for header item.
    }

    /**
     * Replies are read at position minus one, so position 2 shows replyList[1]. The casts depend
     * on getItemViewType giving each position the holder type built for it.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (position == 0) {
            // A null topic skips setData, so the header keeps whatever it showed before.
            topic?.let {
                (holder as ReplyListHeaderViewHolder).setData(it)
            }
        } else if (position > 0) {
            (holder as ReplyListItemViewHolder).setData(replyList[position - 1])
        }
    }

    override fun getItemViewType(position: Int): Int {
        if (position == 0) {
            return HEADER_ITEM
        }

        return ITEM
    }

}
