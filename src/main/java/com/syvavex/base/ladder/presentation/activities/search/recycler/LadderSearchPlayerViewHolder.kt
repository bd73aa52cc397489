/*
 * Fills one search-result row by setting the nickname at once and hiding the avatar until
 * AvatarsManager returns it through a callback. A row click passes the player's id to
 * LadderPlayerInfoActivity.newInstance.
 */
package com.syvavex.base.ladder.presentation.activities.search.recycler

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syvavex.base.R
import com.syvavex.base.ladder.model.search.SearchPlayer
import com.syvavex.base.ladder.presentation.activities.playerInfo.LadderPlayerInfoActivity
import com.syvavex.base.tournament.AvatarsManager

class LadderSearchPlayerViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    /**
     * Id of the player this row currently shows, checked in the avatar callback to spot a row
     * rebound meanwhile.
     */
    private var boundUserId: Long = 0L

    fun setData(player: SearchPlayer) {
        // Avatar stays hidden until it has been loaded
        itemView.findViewById<ImageView>(R.id.userAvatar).visibility = View.INVISIBLE
        itemView.findViewById<TextView>(R.id.userNick).text = player.usr
        boundUserId = player.userID.toLong()
        AvatarsManager.INSTANCE.loadAvatar(player.userID.toLong(), object : AvatarsManager.OnAvatarLoadedListener {
            override fun onAvatartLoaded(userId: Long, bitmap: Bitmap?) {
                // A recycled row may now show another player, so a late avatar for the earlier id
                // is dropped.
                if (userId != boundUserId) return
                itemView.findViewById<ImageView>(R.id.userAvatar).setImageBitmap(bitmap)
                itemView.findViewById<ImageView>(R.id.userAvatar).visibility = View.VISIBLE

            }
        })
        itemView.setOnClickListener {
                LadderPlayerInfoActivity.newInstance(itemView.context, player.userID.toLong())
        }
    }
}
