/*
 * Fills the summary row at the top of the list with the total points. The value is formatted
 * through the ladder_view_holder_points_header string resource.
 */
package com.syvavex.base.ladder.presentation.activities.ladderPoints.recycler.viewHolders

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syvavex.base.R

class LadderPointsTopViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * The points value is already a String, so the toString call has no effect on it.
     */
    fun setPoints(points: String) {
        itemView.findViewById<TextView>(R.id.points_count)
            .text = itemView.context.getString(R.string.ladder_view_holder_points_header, points.toString())
    }
}
