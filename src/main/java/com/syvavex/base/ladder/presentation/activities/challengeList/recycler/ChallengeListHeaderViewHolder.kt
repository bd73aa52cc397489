/*
 * Holds the header row at position 0 and binds no data.
 */
package com.syvavex.base.ladder.presentation.activities.challengeList.recycler

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class ChallengeListHeaderViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)
