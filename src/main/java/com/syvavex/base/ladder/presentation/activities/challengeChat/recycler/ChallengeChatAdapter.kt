/*
 * Feeds a RecyclerView with chat messages: the whole list is swapped through talks, and each row
 * is inflated from view_holder_challenge_chat_item and filled by ChatItemVIewHolder.setData with
 * the message at its position.
 */
package com.syvavex.base.ladder.presentation.activities.challengeChat.recycler

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.syvavex.base.R
import com.syvavex.base.ladder.model.challenge.TalksItem
import java.util.LinkedList

class ChallengeChatAdapter(private val context: Context) : RecyclerView.Adapter<ChatItemVIewHolder>() {


    /**
     * Assigning a new list replaces the old one and redraws every row; edits made inside a list
     * without reassigning stay unseen until the next assignment.
     */
    var talks: List<TalksItem> = LinkedList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChatItemVIewHolder {
        return ChatItemVIewHolder(
            LayoutInflater.from(context).inflate(
                R.layout.view_holder_challenge_chat_item,
                parent,
                false
            )
        )
    }

    override fun getItemCount(): Int {
        return talks.size
    }

    override fun onBindViewHolder(holder: ChatItemVIewHolder, position: Int) {
        holder.setData(talks.get(position))
    }



}
