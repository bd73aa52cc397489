/*
 * Shows one news item as its time and its text joined by a comma, looking up the text view on
 * every bind.
 */
package com.syvavex.base.ladder.presentation.activities.main.ladderhalladapter.ladderholder

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syvavex.base.R
import com.syvavex.base.ladder.model.News

class NewsTableHolder (itemView : View) : RecyclerView.ViewHolder(itemView)  {

   fun bind(news: News) {
        val newsText = itemView.findViewById<TextView>(R.id.newsText)
       newsText.text = "" + news.newsTime + ", " + news.news
    }
}
