/*
 * Holds one row's name text view, found once when the holder is built, and `bind` writes the given
 * string into it.
 */
package com.syvavex.base.ladder.presentation.activities.standings

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.syvavex.base.R

class StandingsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    var tableName: TextView? = itemView.findViewById(R.id.userNameCol1)

    fun bind(headerText: String) {
        tableName!!.text = headerText
    }
}
