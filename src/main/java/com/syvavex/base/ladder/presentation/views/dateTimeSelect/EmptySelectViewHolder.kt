package com.syvavex.base.ladder.presentation.views.dateTimeSelect

import android.view.View

import androidx.recyclerview.widget.RecyclerView

/*
Empty view holder for dat/time picker scroll list
 */
class EmptySelectViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
