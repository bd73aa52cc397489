/*
 * Supplies a RecyclerView with one header row followed by one row per challenge. Position 0 always
 * uses the header view type. Any position p above zero binds challengeList[p - 1] into an item
 * holder.
 */
package com.syvavex.base.ladder.presentation.activities.challengeList.recycler

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.syvavex.base.R
import com.syvavex.base.ladder.model.challenge.ChallengeListItem

import java.util.LinkedList

class ChallengeListAdapter(
    private val context: Context
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private companion object {
        const val HEADER_ITEM = 0
        const val ITEM = 1
    }

    /**
     * Assigning a new list redraws every row. Changes made inside the current list are not
     * reported to the RecyclerView.
     */
    var challengeList: MutableList<ChallengeListItem> = LinkedList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val viewHolder = if (viewType == HEADER_ITEM) {
            val view =
                LayoutInflater.from(context).inflate(R.layout.view_holder_ladder_challenges_header_item, parent, false)

            ChallengeListHeaderViewHolder(view)
        } else {
            val view =
                LayoutInflater.from(context).inflate(R.layout.view_holder_ladder_challenges_list_item, parent, false)

            ChallengeListItemViewHolder(view)
        }
        return viewHolder
    }

    /**
     * Adds one row for the header, so an empty list still gives a count of 1.
     */
    override fun getItemCount(): Int = challengeList.size + 1

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The header has no data to bind. For any other position the cast holds because
        // getItemViewType returned ITEM; for example, position 3 shows challengeList[2].
        if (position != 0)
            (holder as ChallengeListItemViewHolder).setData(challengeList[position - 1])
    }

    override fun getItemViewType(position: Int) = if (position == 0) HEADER_ITEM else ITEM

}
