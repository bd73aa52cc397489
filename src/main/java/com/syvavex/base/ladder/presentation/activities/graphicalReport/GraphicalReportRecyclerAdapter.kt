/*
 * Feeds a RecyclerView with one header row followed by one row per table description, all inflated
 * from the same card layout. Position 0 is the header; each later position p binds tableList[p -
 * 1] through GraphicalReportViewHolder.bind and then loads up to two player avatars with Picasso.
 * A null list still yields the single header row.
 */
package com.syvavex.base.ladder.presentation.activities.graphicalReport

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.syvavex.base.R
import com.syvavex.base.ladder.model.graphicalReport.GraphicalReportTableDescription
import com.squareup.picasso.Picasso

class GraphicalReportRecyclerAdapter(private var tableList : List<GraphicalReportTableDescription>?) :
    RecyclerView.Adapter<GraphicalReportViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GraphicalReportViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.ladder_graphical_report_card, parent, false)
        return GraphicalReportViewHolder(itemView)
    }

    // One extra row for the header
    override fun getItemCount(): Int {
         return if (tableList != null) tableList!!.size + 1 else 1
    }

    override fun getItemViewType(position: Int): Int {
        // Distinct view types keep header and row holders in separate recycler pools, so header
        // styling is not reused for data rows.
        return if (position == 0)  ItemViewType.HEADER.ordinal else ItemViewType.RAW.ordinal
    }

    override fun onBindViewHolder(holder: GraphicalReportViewHolder, position: Int) {
        if (getItemViewType(position) == ItemViewType.RAW.ordinal) {
            // Subtracts one to skip the header; for example, position 3 binds tableList[2].
            val table = tableList!![position -1]
            holder.bind(table)
                setAvatar(table, holder)
        } else {
            holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.itemView.context,R.color.ladder_graphical_header_original))
            holder.bind()
        }
    }

    private fun setAvatar(table: GraphicalReportTableDescription, holder: GraphicalReportViewHolder) {
        // getOrNull gives a null id when a table has fewer than two players, which clears that
        // photo.
        val playerFirstId = table.players.getOrNull(0)?.id
        val firstPlayerDescription = holder.itemView.findViewById<View>(R.id.firstPlayerDescription)
        val playerPhoto = firstPlayerDescription.findViewById<ImageView>(R.id.playerPhoto)
        loadImage(playerFirstId, playerPhoto, holder)

        val playerSecondId = table.players.getOrNull(1)?.id
        val secondPlayerDescription =
            holder.itemView.findViewById<View>(R.id.secondPlayerDescription)
        val secondPlayerPhoto = secondPlayerDescription.findViewById<ImageView>(R.id.playerPhoto)
        loadImage(playerSecondId, secondPlayerPhoto, holder)
    }

    /**
     * A null id cancels any pending load and clears the image, so a recycled row cannot keep or
     * later receive another player's avatar.
     */
    private fun loadImage(userId: String?, playerPhoto: ImageView, holder: GraphicalReportViewHolder) {
        if (userId == null) {
            Picasso.get().cancelRequest(playerPhoto)
            playerPhoto.setImageDrawable(null)
        } else {
            Picasso.get().load("https://avatars.example/cgi-bin/get_avatar.plx?size=6&uid=$userId").into(playerPhoto)
        }
    }

    enum class ItemViewType{
        HEADER,
        RAW
    }
}
