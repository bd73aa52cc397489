/*
 * Keeps the title view of a section header row, found once by id, and sets its text on bind; bind
 * throws if the layout lacks that id.
 */
package com.syvavex.base.ladder.presentation.activities.main.ladderhalladapter.ladderholder

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syvavex.base.R

class HeaderTableHolder (itemView : View) : RecyclerView.ViewHolder(itemView) {
    var tableName: TextView?

    init {
        tableName = itemView.findViewById(R.id.userNameCol1)
    }

    fun bind(headerText: String) {
        tableName!!.text = headerText
    }
}
