/*
 * Binds a statistics row by filling the caption and value text, hiding the progress bar once a
 * value is present, and then either making the row clickable with its own background or clearing
 * the click state and applying the theme's table-row color.
 */
package com.syvavex.base.ladder.presentation.activities.playerInfo.recycler.viewHolders

import android.util.TypedValue
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import com.syvavex.base.R
import com.syvavex.base.ladder.presentation.activities.playerInfo.recycler.model.Item
import com.syvavex.base.ladder.presentation.activities.playerInfo.recycler.model.StatisticsItem

class PlayerStatViewHolder(view: View) : LadderPlayerInfoViewHolder(view) {
    override fun setData(item: Item) {
        setData(item as StatisticsItem)
    }

    private fun setData(statisticsItem: StatisticsItem) {
        val title: TextView = view.findViewById(R.id.titleText)
        title.text = statisticsItem.caption
        // When the value is null, this step does not change the progress bar's visibility.
        if (statisticsItem.value != null) {
            val bar: ProgressBar = view.findViewById(R.id.valueProgress)
            bar.visibility = View.GONE
        }
        val valueText: TextView = view.findViewById(R.id.valueText)
        // Only the literal text "null" becomes a dash; any other value, including a real null, is
        // passed through unchanged.
        valueText.text = if (statisticsItem.value == "null") "-" else statisticsItem.value

        if (statisticsItem.isClickable) {
            view.setBackgroundResource(R.drawable.info_item_clickable_background)
            view.setOnClickListener {
                // A clickable item must carry a listener, or this !! throws when the row is
                // tapped.
                statisticsItem.onClickListener!!.invoke(statisticsItem)
            }
        } else {
            // Click state and background are reset here because a recycled row keeps whatever a
            // previous clickable item set.
            view.setOnClickListener(null)
            view.isClickable = false
            val value = TypedValue()
            // resolveRefs is true, so value.data holds the final color and not a reference to it.
            context.theme.resolveAttribute(R.attr.ladderTableRowBackground, value, true)
            view.setBackgroundColor(value.data)
        }
    }
}
