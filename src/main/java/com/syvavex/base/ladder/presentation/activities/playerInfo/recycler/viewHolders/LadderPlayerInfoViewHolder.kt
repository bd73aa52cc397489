/*
 * Base for the player info row holders: it keeps the row view and its context so subclasses can
 * look up child views and theme values while binding.
 */
package com.syvavex.base.ladder.presentation.activities.playerInfo.recycler.viewHolders

import android.content.Context
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.syvavex.base.ladder.presentation.activities.playerInfo.recycler.model.Item

abstract class LadderPlayerInfoViewHolder(view: View): RecyclerView.ViewHolder(view) {
    protected val context: Context = view.context
    protected val view = view
    /**
     * Does nothing by default, so a row type without an override keeps its layout unchanged.
     */
    open fun setData(item: Item) { }
}
