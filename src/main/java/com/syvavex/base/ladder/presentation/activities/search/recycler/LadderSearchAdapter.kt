/*
 * Shows player search results in a RecyclerView, inflating one row per SearchPlayer and passing it
 * to LadderSearchPlayerViewHolder to fill.
 */
package com.syvavex.base.ladder.presentation.activities.search.recycler

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.syvavex.base.R
import com.syvavex.base.ladder.model.search.SearchPlayer

internal class LadderSearchAdapter(private val context: Context) :
        RecyclerView.Adapter<LadderSearchPlayerViewHolder>() {

    var players: List<SearchPlayer>? = null
        set(value) {
            field = value
            // Redraws the whole list on any assignment, including null.
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LadderSearchPlayerViewHolder {
        val root = LayoutInflater.from(context).inflate(R.layout.view_holder_ladder_search, parent, false)
        return LadderSearchPlayerViewHolder(root)
    }

    override fun getItemCount() = players?.size ?: 0

    /**
     * The non-null assertion relies on getItemCount returning 0 while players is null, so no bind
     * happens then.
     */
    override fun onBindViewHolder(holder: LadderSearchPlayerViewHolder, position: Int) { holder.setData(players!![position]) }
}
