/*
 * Lays out a LadderPoints result as one list: position 0 is the points summary, position 1 is the
 * table header, and every later position is one statement entry. getItemViewType chooses the type
 * from the position alone, onCreateViewHolder inflates the matching layout, and onBindViewHolder
 * fills the summary and row holders.
 */
package com.syvavex.base.ladder.presentation.activities.ladderPoints.recycler

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.syvavex.base.R
import com.syvavex.base.ladder.model.points.LadderPoints
import com.syvavex.base.ladder.model.points.MatchItem
import com.syvavex.base.ladder.presentation.activities.ladderPoints.recycler.viewHolders.LadderPointsHeaderViewHolder
import com.syvavex.base.ladder.presentation.activities.ladderPoints.recycler.viewHolders.LadderPointsPointItemViewHolder
import com.syvavex.base.ladder.presentation.activities.ladderPoints.recycler.viewHolders.LadderPointsTopViewHolder

class LadderPointsAdapter(private val ladderPoints: LadderPoints, private val context: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        /**
         * View-type ids returned by getItemViewType and matched in onCreateViewHolder; each id
         * maps to exactly one layout and holder class.
         */
        private const val HEADER_ITEM: Int = 0
        private const val TABLE_HEADER_ITEM: Int = 1
        private const val TABLE_ITEM_ITEM: Int = 2
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(context)

        return when (viewType) {
            HEADER_ITEM -> {
                val view: View = layoutInflater.inflate(R.layout.view_holder_ladder_points_header, parent, false)
                LadderPointsTopViewHolder(view)
            }
            TABLE_HEADER_ITEM -> {
                val view: View = layoutInflater.inflate(R.layout.view_holder_ladder_points_table_header, parent, false)
                LadderPointsHeaderViewHolder(view)
            }
            TABLE_ITEM_ITEM -> {
                val view: View = layoutInflater.inflate(R.layout.view_holder_ladder_points_table_row, parent, false)
                LadderPointsPointItemViewHolder(view)
            }
            else -> throw RuntimeException("Unknown View Holder type")
        }
    }

    override fun getItemCount(): Int {
        // The two fixed rows come before the entries, so a statement of 3 entries gives 5 items
        // and an empty one gives 2.
        return ladderPoints.statement.size + 2
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The table header holder matches neither branch, so nothing is bound to it.
        if (holder is LadderPointsTopViewHolder) {
            holder.setPoints(ladderPoints.points)
        } else if (holder is LadderPointsPointItemViewHolder) {
            // Rows start at position 2, so position 2 reads statement[0]. An entry that is not a
            // MatchItem makes this cast throw.
            val item: MatchItem = ladderPoints.statement[position - 2] as MatchItem
            holder.setItem(item)
        }
    }

    /**
     * Every position from 2 upward is a table row, which matches the offset in onBindViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> {
                HEADER_ITEM
            }
            1 -> {
                TABLE_HEADER_ITEM
            }
            else -> {
                TABLE_ITEM_ITEM
            }
        }
    }
}
