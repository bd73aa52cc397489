/*
 * Holds the topic list header row; it binds no data.
 */
package com.syvavex.base.forum.ui.topicList.recycler

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class TopicListHeaderViewHolder(itemView: View):
    RecyclerView.ViewHolder(itemView)
