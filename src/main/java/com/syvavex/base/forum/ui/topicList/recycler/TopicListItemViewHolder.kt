/*
 * Binds one topic row: the title, a "Posted by" line built as HTML, and the reply count with the
 * last-post time. The HTML line puts the creator name in bold with a priority tag and colour, then
 * the creation time. Clicking the row opens ReplyListActivity for the topic's threadID. The views
 * are looked up with findViewById on every bind.
 */
package com.syvavex.base.forum.ui.topicList.recycler

import android.text.Html
import android.text.TextUtils
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.syvavex.base.R
import com.syvavex.base.data.model.TopicListItem
import com.syvavex.base.forum.ui.replyList.ReplyListActivity

class TopicListItemViewHolder(itemView: View):
    RecyclerView.ViewHolder(itemView) {

    fun setData(topicListItem: TopicListItem) {
        itemView.findViewById<TextView>(R.id.topic_title).text = topicListItem.topic
        // These defaults, a colour with no tag, are kept for any priority code other than D, M, U
        // and V. "U" keeps the empty tag and sets an empty colour.
        var color = "000000"
        var priority = ""
        when (topicListItem.priority) {
            "D" -> {
                priority = "(TD)"
                color = "3cb371"
            }
            "M" -> {
                priority = "(moderator)"
                color = "ff0000"
            }
            "U" -> { color = "" }
            "V" -> {
                priority = "(VIP)"
                color = "0000ff"
            }
            else -> {
                // do nothing
            }
        }

        // Creator name is escaped before it goes into the HTML, so markup in it shows as text.
        itemView.findViewById<TextView>(R.id.topic_issuer_and_time).text =
            Html.fromHtml("Posted by <b><font color='#${color}'> "+
                    TextUtils.htmlEncode(topicListItem.creator)+" $priority</font></b>"+
                    " at ${topicListItem.creationTime}")

        itemView.findViewById<TextView>(R.id.topic_replies_and_last_time).text =
            "${topicListItem.repliesCount} replies, last at ${topicListItem.lastPostTime}"

        // The listener is set again on every bind, so a recycled row opens the topic it currently
        // shows.
        itemView.setOnClickListener {
            ReplyListActivity.newInstance(itemView.context, topicListItem.threadID)
        }
    }
}
