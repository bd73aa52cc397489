/*
 * Shows player info rows in a RecyclerView. getItemViewType turns each Item's class, and for
 * LastResultItem its isHeader flag, into one of four codes. onCreateViewHolder inflates the layout
 * for that code, and onBindViewHolder passes the item to the holder's setData. Assigning items
 * redraws every row, and an item or code outside these cases throws RuntimeException.
 */
package com.syvavex.base.ladder.presentation.activities.playerInfo.recycler

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.syvavex.base.R
import com.syvavex.base.ladder.presentation.activities.playerInfo.recycler.model.Header
import com.syvavex.base.ladder.presentation.activities.playerInfo.recycler.model.Item
import com.syvavex.base.ladder.presentation.activities.playerInfo.recycler.model.LastResultItem
import com.syvavex.base.ladder.presentation.activities.playerInfo.recycler.model.StatisticsItem
import com.syvavex.base.ladder.presentation.activities.playerInfo.recycler.viewHolders.HeaderViewHolder
import com.syvavex.base.ladder.presentation.activities.playerInfo.recycler.viewHolders.LadderPlayerInfoViewHolder
import com.syvavex.base.ladder.presentation.activities.playerInfo.recycler.viewHolders.PlayerLastGameViewHolder
import com.syvavex.base.ladder.presentation.activities.playerInfo.recycler.viewHolders.PlayerStatViewHolder
import java.util.LinkedList

class LadderPlayerInfoAdapter(private val context: Context) :
        RecyclerView.Adapter<LadderPlayerInfoViewHolder>() {

    /**
     * Stores the given list as is and refreshes every row, so changing that list in place without
     * reassigning items sends no notification.
     */
    var items: List<Item> = LinkedList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LadderPlayerInfoViewHolder {
        val inflater = LayoutInflater.from(context)
        return when (viewType) {
            // attachToRoot is false because RecyclerView attaches the returned view itself.
            STAT_VIEW_TYPE -> PlayerStatViewHolder(inflater.inflate(R.layout.view_holder_ladder_player_info_statistics_cell, parent, false))

            // Header and cell rows of LastResultItem share PlayerLastGameViewHolder and differ
            // only in the inflated layout.
            LAST_GAME_HEADER_VIEW_TYPE -> PlayerLastGameViewHolder(inflater.inflate(R.layout.view_holder_ladder_player_info_header_cell, parent, false))

            LAST_GAME_CELL_VIEW_TYPE -> PlayerLastGameViewHolder(inflater.inflate(R.layout.view_holder_ladder_player_info_last_games_cell, parent, false))

            HEADER -> HeaderViewHolder(inflater.inflate(R.layout.view_holder_ladder_player_info_header, parent, false))

            else -> throw RuntimeException("View type was not found")
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * The holder was built for this position's view type, so setData receives the kind of item it
     * was chosen for.
     */
    override fun onBindViewHolder(holder: LadderPlayerInfoViewHolder, position: Int) {
        val item = items[position]
        holder.setData(item)
    }

    /**
     * For example, LastResultItem("Win", null, isHeader = true) gives 1, so onCreateViewHolder
     * inflates the header cell layout.
     */
    override fun getItemViewType(position: Int): Int {
        return when (val item = items[position]) {
            is StatisticsItem -> STAT_VIEW_TYPE
            is LastResultItem -> {
                if (item.isHeader) {
                    LAST_GAME_HEADER_VIEW_TYPE
                } else {
                    LAST_GAME_CELL_VIEW_TYPE
                }
            }
            is Header -> HEADER
            else -> {
                throw RuntimeException("Unknown view type")
            }
        }
    }

    /**
     * Each code must be unique and must mean the same row kind in both getItemViewType and
     * onCreateViewHolder.
     */
    private companion object {
        const val STAT_VIEW_TYPE = 0
        const val LAST_GAME_HEADER_VIEW_TYPE = 1
        const val LAST_GAME_CELL_VIEW_TYPE = 2
        const val HEADER = 3
    }
}
