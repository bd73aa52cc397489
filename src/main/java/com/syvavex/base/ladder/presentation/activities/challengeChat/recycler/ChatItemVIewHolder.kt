/*
 * Fills one recycled chat row with a message's text, time and sender name, then asks
 * AvatarsManager for the sender's avatar and makes the sender area open that player's info screen.
 * The avatar stays hidden until the load callback arrives for the sender this row is still bound
 * to.
 */
package com.syvavex.base.ladder.presentation.activities.challengeChat.recycler

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syvavex.base.R
import com.syvavex.base.ladder.model.challenge.TalksItem
import com.syvavex.base.ladder.presentation.activities.playerInfo.LadderPlayerInfoActivity
import com.syvavex.base.tournament.AvatarsManager

class ChatItemVIewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * Sender id of the message last bound; rows are recycled, so a late avatar result may belong
     * to an earlier message and is dropped when ids differ.
     */
    private var boundFromId: Long = 0L

    fun setData(talksItem: TalksItem) {
        // Hide the previous message's avatar at once so a reused row shows no stale image while
        // the new one loads.
        itemView.findViewById<ImageView>(R.id.avatar).visibility = View.INVISIBLE
        itemView.findViewById<TextView>(R.id.text).text = talksItem.messageText
        itemView.findViewById<TextView>(R.id.time).text = talksItem.messageTime
        itemView.findViewById<TextView>(R.id.player_info).text = talksItem.fromName
        boundFromId = talksItem.fromID.toLong()
        AvatarsManager.INSTANCE.loadAvatar(talksItem.fromID.toLong(),object : AvatarsManager.OnAvatarLoadedListener {
            override fun onAvatartLoaded(playerId: Long, bitmap: Bitmap?) {
                if (playerId != boundFromId) return
                itemView.findViewById<ImageView>(R.id.avatar).setImageBitmap(bitmap)
                itemView.findViewById<ImageView>(R.id.avatar).visibility = View.VISIBLE
            }
        })
        itemView.findViewById<RelativeLayout>(R.id.playerInfoContainer).setOnClickListener {
            LadderPlayerInfoActivity.newInstance(
                itemView.context,
                talksItem.fromID.toLong()
            )
        }
    }
}
