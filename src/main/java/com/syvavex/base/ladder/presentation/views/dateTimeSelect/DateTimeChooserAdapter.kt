package com.syvavex.base.ladder.presentation.views.dateTimeSelect

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.syvavex.base.R
import com.syvavex.base.utils.ViewUtils

/*
Custom adapter class to make scrollView for date/time chooser that select item in the center of the screen
 */
class DateTimeChooserAdapter(private val context: Context,
                             private val dataList: List<String>,
                             private val dialogHeightPx: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private companion object {
        //Selector layout height that present selected item
        const val SELECTOR_VIEW_HEIGHT_DP = 50
        const val EMPTY_VIEW_TYPE = 0
        const val SELECTOR_VIEW_TYPE = 1
    }

    val selectionViewHeightPx: Int = ViewUtils.dpToPx(context, SELECTOR_VIEW_HEIGHT_DP)
    /**
     * Half of the space left after the selector, so an empty view above and below lets the first
     * and last real items reach the center; e.g. 300 px dialog, 50 px selector gives 125 px each.
     */
    private val emptyViewHolderHeight: Int = (dialogHeightPx - selectionViewHeightPx) / 2
    //This value needed to perform scroll to center of rec view
    //kind of first and last visible positions
    var visibleFromToPositions: Pair<Int, Int>? = countVisibleIndexes(0)

    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == EMPTY_VIEW_TYPE) {
            val view = View(context)
            view.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    emptyViewHolderHeight)

            EmptySelectViewHolder(view)
        } else {
            val itemView = LayoutInflater.from(context)
                    .inflate(R.layout.view_holder_date_time_picker, parent, false)
            DateTimeSelectViewHolder(itemView)
        }
    }

    //Add two more elements for faking empty layout
    override fun getItemCount(): Int = dataList.size + 2

    /*
    to set item fake item at the top of the list when user at the start and bottom
    to the last item when user at the end
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The window is shifted by bind position, so it tracks whatever RecyclerView last bound,
        // including prefetch, not strictly what is on screen.
        visibleFromToPositions = countVisibleIndexes(position)
        // Positions 0 and size + 1 are the empty padding views; real items are offset by one.
        if (position > 0 && position <= dataList.size) {
            (holder as DateTimeSelectViewHolder).setText(dataList[position - 1])
        }
    }

    //all the logic would be in fake layouts for time holders
    //firsty added and last are empty (EMPTY_VIEW_TYPE)
    override fun getItemViewType(position: Int): Int = if (position == 0
            || position == dataList.size + 1) EMPTY_VIEW_TYPE else SELECTOR_VIEW_TYPE


    //This should find the elements that are visible
    private fun countVisibleIndexes(newVisiblePosition: Int): Pair<Int, Int> {
        // The window keeps its width: a position before the start moves both ends back by the same
        // amount, one past the end moves both forward.
        return visibleFromToPositions?.let {
            when {
                newVisiblePosition < it.first -> Pair(newVisiblePosition,
                        it.second - (it.first - newVisiblePosition))
                newVisiblePosition > it.second -> Pair(it.first + (newVisiblePosition - it.second),
                        newVisiblePosition)
                else -> it
            }
        } ?: Pair(newVisiblePosition, 4)
    }
}
