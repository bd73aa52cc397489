/*
 * Fills a reused list row from one challenge and makes a tap on it open that challenge's chat.
 */
package com.syvavex.base.ladder.presentation.activities.challengeList.recycler

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.syvavex.base.R
import com.syvavex.base.ladder.model.challenge.ChallengeListItem
import com.syvavex.base.ladder.presentation.activities.challengeChat.LadderChallengeChatActivity

class ChallengeListItemViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

    fun setData(challengeListItem: ChallengeListItem) {
        val avatarImage = itemView.findViewById<ImageView>(R.id.avatar)
        // Hidden first because holders are reused: without this, a row whose item has no avatar
        // would show the previous item's bitmap.
        avatarImage.visibility = View.INVISIBLE

        val playerInfoTextView = itemView.findViewById<TextView>(R.id.player_info)
        playerInfoTextView.text = "${challengeListItem.recipientName} vs. ${challengeListItem.issuerName}"

        val statusTextView = itemView.findViewById<TextView>(R.id.status)
        statusTextView.text = challengeListItem.state

        val expireTimeTextView = itemView.findViewById<TextView>(R.id.expire_time)
        expireTimeTextView.text = challengeListItem.expirationTime

        if (challengeListItem.avatar != null) {
            itemView.findViewById<ImageView>(R.id.avatar).setImageBitmap(challengeListItem.avatar)
            avatarImage.visibility = View.VISIBLE
        }

        // Set again on each bind, so a tap opens the chat for the item now shown, using its
        // challengeID converted to Long.
        itemView.setOnClickListener {
            LadderChallengeChatActivity.newInstance(
                itemView.context,
                challengeListItem.challengeID.toLong()
            )
        }
    }

}
