/*
 * Fills one reply row the same way as the topic header, using the reply's subject, poster, post
 * time and message.
 */
package com.syvavex.base.forum.ui.replyList.recycler

import android.text.Html
import android.text.TextUtils
import android.view.View
import android.webkit.WebView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.syvavex.base.R
import com.syvavex.base.data.model.ReplyListItem

class ReplyListItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun setData(replyListItem: ReplyListItem) {
        itemView.findViewById<TextView>(R.id.reply_title).text = replyListItem.subject

        var color = "000000"
        var tag = ""
        // Unlisted priorities keep black with no tag. U keeps no tag but empties the color, which
        // leaves a bare '#' in the font color.
        when (replyListItem.priority) {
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
        // Only the poster name goes through htmlEncode. The tag and post time are inserted into
        // the HTML as they are.
        itemView.findViewById<TextView>(R.id.reply_issuer_and_time).text = Html.fromHtml("Reply by <b><font color='#" + color + "'> " + TextUtils.htmlEncode(replyListItem.poster) + " " + tag + "</font></b> at " + replyListItem.postTime)

        // "\r\n" is replaced first so that a Windows line break becomes one "<br>" rather than
        // "\r<br>".
        val replyMessage = replyListItem.message
            .replace("\r\n", "<br>")
            .replace("\n", "<br>")
            .replace("\u0085","...")
            .replace("\u0092", "\'")

        itemView.findViewById<WebView>(R.id.reply_message).loadDataWithBaseURL(null, replyMessage, "text/html", "UTF-8", null)
    }
}
