/*
 * Holds the static table header row; the adapter never binds data to it.
 */
package com.syvavex.base.ladder.presentation.activities.ladderPoints.recycler.viewHolders

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class LadderPointsHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
}
