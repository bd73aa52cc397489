/*
 * Fills the topic header row with three things: the title, a "Posted by" line built as HTML with
 * the creator's name colored and tagged by priority, and the message shown in a WebView.
 */
package com.syvavex.base.forum.ui.replyList.recycler

import android.text.Html
import android.text.TextUtils
import android.view.View
import android.webkit.WebView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.syvavex.base.R
import com.syvavex.base.data.model.TopicListItem

class ReplyListHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun setData(topic: TopicListItem) {
        itemView.findViewById<TextView>(R.id.topic_title).text = topic.topic

        var color = "000000"
        var tag = ""
        // Any priority other than D, M, V or U keeps black and no tag. U keeps no tag but empties
        // the color, which leaves a bare '#' in the font color.
        when (topic.priority) {
            "D" -> {
                tag = "(TD)"
                color = "3cb371"
            }
            "M" -> {
                tag = "(moderator)"
                color = "ff0000"
            }
            "V" -> {
                tag = "(VIP)"
                color = "0000ff"
            }
            "U" -> {
                color = ""
            }
        }
        itemView.findViewById<TextView>(R.id.topic_issuer_and_time).text = Html.fromHtml("Posted by <b><font color='#" + color + "'> " + TextUtils.htmlEncode(topic.creator) + " " + tag + "</font></b> at " + topic.creationTime)

        // "\r\n" must be replaced before "\n", or a Windows line break would become "\r<br>". Two
        // control characters are then swapped for plain text.
        val topicMessage = topic.message
            .replace("\r\n", "<br>")
            .replace("\n", "<br>")
            .replace("\u0085","...")
            .replace("\u0092", "\'")

        itemView.findViewById<WebView>(R.id.reply_message).loadDataWithBaseURL(null, topicMessage, "text/html", "UTF-8", null)
    }
}
