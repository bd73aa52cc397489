/*
 * Binds a header row by putting the item's caption into the row's caption view.
 */
package com.syvavex.base.ladder.presentation.activities.playerInfo.recycler.viewHolders

import android.view.View
import android.widget.TextView

import com.syvavex.base.R
import com.syvavex.base.ladder.presentation.activities.playerInfo.recycler.model.Header
import com.syvavex.base.ladder.presentation.activities.playerInfo.recycler.model.Item

class HeaderViewHolder(view: View) : LadderPlayerInfoViewHolder(view) {
    override fun setData(item: Item) {
        // Smart-casts the item for the next lines; any Item that is not a Header throws
        // ClassCastException here.
        item as Header
        val caption: TextView = view.findViewById(R.id.caption)
        caption.text = item.caption
    }
}
