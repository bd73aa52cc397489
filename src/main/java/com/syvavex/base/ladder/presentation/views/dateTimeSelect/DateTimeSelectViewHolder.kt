/*
 * Holds one inflated date/time row and puts a given string into its text view when the adapter
 * binds it.
 */
package com.syvavex.base.ladder.presentation.views.dateTimeSelect

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.syvavex.base.R

class DateTimeSelectViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    
    fun setText(text : String) {
        itemView.findViewById<TextView>(R.id.dateTimePickText).text = text
    }
}
