/*
 * Feeds the topic RecyclerView with one header row followed by one row per topic. Position 0 is
 * always the header view type, and position n shows topicList[n - 1]. The activity assigns a new
 * topicList to reset the list and calls updateList to append pages. Both of these, and any change
 * to cantPost, redraw the whole list through notifyDataSetChanged.
 */
package com.syvavex.base.forum.ui.topicList.recycler

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.syvavex.base.R
import com.syvavex.base.data.model.TopicListItem

import java.util.LinkedList

class TopicListAdapter(private val context: Context): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The activity reads this to decide whether to show its create button; only the value "none"
     * makes it visible.
     */
    var cantPost: String? = "No"
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    var topicList: MutableList<TopicListItem> = LinkedList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView: View

        if (viewType == HEADER_ITEM) {
            itemView = LayoutInflater.from(
                context).inflate(
                    R.layout.view_holder_topics_header_item, parent, false)
            return TopicListHeaderViewHolder(itemView)
        } else {
            itemView = LayoutInflater.from(
                context).inflate(
                    R.layout.view_holder_topics_list_item, parent, false)
            return TopicListItemViewHolder(itemView)
        }
    }

    /**
     * One row more than the topic count, for the header: 20 topics give 21 rows, and an empty list
     * still shows the header.
     */
    override fun getItemCount() = topicList.size + 1

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The header needs no binding. The cast holds because getItemViewType returns ITEM for
        // every position above 0.
        if (position > 0)
            (holder as TopicListItemViewHolder).setData(topicList[position - 1])
    }

    override fun getItemViewType(position: Int) =
        if (position == 0) HEADER_ITEM else ITEM

    /**
     * Appends a page (a reload from page 0 replaces topicList first); a null list is ignored.
     */
    fun updateList(datas: List<TopicListItem>?) {
        datas ?: return
        // Adds to whatever list instance is current, so after a reset the page goes into the new
        // empty LinkedList.
        topicList.addAll(datas)
        notifyDataSetChanged()
    }


    private companion object {
        const val HEADER_ITEM = 0
        const val ITEM = 1
    }
}
