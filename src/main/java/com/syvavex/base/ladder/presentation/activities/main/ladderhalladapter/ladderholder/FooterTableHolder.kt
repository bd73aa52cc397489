/*
 * Fills the footer row's text view with a fixed prize notice followed by the given message,
 * looking the view up on every bind.
 */
package com.syvavex.base.ladder.presentation.activities.main.ladderhalladapter.ladderholder

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syvavex.base.R

class FooterTableHolder (itemView : View) : RecyclerView.ViewHolder(itemView) {

    fun bind(footerMsg: String) {
        val news = itemView.findViewById<TextView>(R.id.footerText)
        news.text = "Top 10 players receive monthly Ticket prizes $footerMsg"
    }
}
