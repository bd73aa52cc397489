/*
 * Binds a list of label strings to card rows and reports a tapped row's label through the
 * callback. The label is the only data passed back. A null list shows zero rows.
 */
package com.syvavex.base.support

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.syvavex.base.R

class HelpRecyclerAdapter(
    private val list: MutableList<String>?,
    private val callback: ((name:String) -> Unit)
) : RecyclerView.Adapter<HelpRecyclerAdapter.HelpViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HelpViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.base_item_layout_card, parent, false)
        return HelpViewHolder(view)
    }

    override fun getItemCount(): Int {
        // A null list reports zero items, so onBindViewHolder is never called with it.
        return list?.size ?: 0
    }

    override fun onBindViewHolder(holder: HelpViewHolder, position: Int) {
        // The !! is reached only when getItemCount is above zero, which means the list is non-null
        // here.
        holder.bind(list!![position], callback)
    }

    class HelpViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(name: String, callback:((name:String) -> Unit)) {
            itemView.findViewById<TextView>(R.id.text).text = name

            // Visibility is set in both branches because recycled holders keep whatever the
            // previous row set. The logo shows only for the more_games label.
            if (name == itemView.context.getString(R.string.more_games))
                itemView.findViewById<ImageView>(R.id.logo).visibility = View.VISIBLE
            else
                itemView.findViewById<ImageView>(R.id.logo).visibility = View.GONE
            itemView.setOnClickListener {
                // Reads the label back from the TextView, which holds the same name set above.
                callback.invoke(itemView.findViewById<TextView>(R.id.text).text.toString())
            }
        }
    }
}
