package com.syvavex.base.ladder.presentation.activities.main

import com.syvavex.base.ladder.model.Ladder

/**
 * Screen callbacks for the ladder hall; the presenter calls them on Main.
 */
interface LadderHallViewIface {
    fun showLadderTable(ladder: Ladder)
    fun showLadderTime(ladderTime: String)
    fun showError(error: String)
    fun showProgressDialog(show: Boolean)
}
