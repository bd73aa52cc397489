/*
 * Fills one report card with either column labels or a table's date, event and two players' names,
 * finishing positions and position changes. bind(table) writes the text fields and then each
 * player's column, while bind() turns the same card into the header by hiding photos and names and
 * showing title labels. Winners' names are coloured red and others black, and every lookup goes
 * through findViewById on the card's nested description and rank views.
 */
package com.syvavex.base.ladder.presentation.activities.graphicalReport

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.syvavex.base.R
import com.syvavex.base.ladder.model.graphicalReport.GraphicalReportTableDescription
import com.zenberel.utils.AutoResizeTextView

class GraphicalReportViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * Requires table.players to hold at least one entry, since setFirstPlayer indexes players[0]
     * directly; a missing second player is handled in setSecondPlayer.
     */
    fun bind(table: GraphicalReportTableDescription) {
        itemView.findViewById<AutoResizeTextView>(R.id.date).text = table.date ?: ""
        itemView.findViewById<AutoResizeTextView>(R.id.event).text = table.event_type ?: ""

        setFirstPlayer(table)
        setSecondPlayer(table)
    }

    private fun setFirstPlayer(table: GraphicalReportTableDescription) {
        val playerFirstName = table.players[0].name ?: ""
        val posStart: String = table.players[0].posStart ?: ""
        val posFinish: String = table.players[0].posFinish ?: ""

        itemView.findViewById<View>(R.id.firstPlayerDescription).findViewById<AutoResizeTextView>(R.id.playerName).text =
            playerFirstName

        itemView.findViewById<View>(R.id.firstPlayerRank).findViewById<AutoResizeTextView>(R.id.graphicalCurrentPos).text =
            posFinish

        setJumpPos(posStart, posFinish, itemView.findViewById<View>(R.id.firstPlayerRank).findViewById<AutoResizeTextView>(R.id.graphicalJumpPos))
        setWinner(itemView.findViewById<View>(R.id.firstPlayerDescription).findViewById<AutoResizeTextView>(R.id.playerName), table.players[0].isWinner)
    }

    private fun setSecondPlayer(table: GraphicalReportTableDescription) {
        val playerSecondName: String
        val posStart: String
        val posFinish : String
        // With only one player, the second column's name, finishing position and jump text are
        // blanked so a recycled card shows no leftover values.
        if (table.players.size > 1) {
            playerSecondName = table.players[1].name ?: ""
            posStart = table.players[1].posStart ?: ""
            posFinish = table.players[1].posFinish ?: ""

            setWinner(itemView.findViewById<View>(R.id.secondPlayerDescription).findViewById<AutoResizeTextView>(R.id.playerName), table.players[1].isWinner)
            setJumpPos(posStart, posFinish, itemView.findViewById<View>(R.id.secondPlayerRank).findViewById<AutoResizeTextView>(R.id.graphicalJumpPos))
        } else {
            itemView.findViewById<View>(R.id.secondPlayerRank).findViewById<AutoResizeTextView>(R.id.graphicalJumpPos).text = ""
            playerSecondName = ""
            posFinish = ""
        }

        itemView.findViewById<View>(R.id.secondPlayerDescription).findViewById<AutoResizeTextView>(R.id.playerName).text = playerSecondName
        itemView.findViewById<View>(R.id.secondPlayerRank).findViewById<AutoResizeTextView>(R.id.graphicalCurrentPos).text = posFinish
    }

    /**
     * Shows the signed difference between the start and finish positions, parsed as decimal
     * integers. For example, start "5" and finish "3" gives "+ 2", and start "3" and finish "7"
     * gives "- 4". An empty value or the OVER_999 marker on either side gives an empty string.
     */
    private fun setJumpPos(startPos: String, finishPos: String, graphicalJumpPos: TextView) {
        graphicalJumpPos.text = when {
            // This branch must come first so the marker and empty strings never reach toInt.
            startPos == OVER_999 || finishPos == OVER_999 || startPos.isEmpty() || finishPos.isEmpty() -> ""
            // Equal strings short-circuit to "0" without parsing.
            startPos == finishPos -> "0"
            startPos.toInt() < finishPos.toInt() -> "- ${finishPos.toInt() - startPos.toInt()}"
            startPos.toInt() > finishPos.toInt() -> "+ ${startPos.toInt() - finishPos.toInt()}"
            else -> ""
        }
    }

    /**
     * Both branches set a colour, so a recycled card never keeps the previous row's winner colour.
     */
    private fun setWinner(playerName: TextView, isWinner: Boolean) {
        if (isWinner) {
            playerName.setTextColor(ContextCompat.getColor(itemView.context, R.color.red))
        } else {
            playerName.setTextColor(ContextCompat.getColor(itemView.context, R.color.text_black))
        }
    }

    /**
     * Header variant: both rank columns show the RANK title, player columns show labels instead of
     * photo and name, and the date and event cells show their headings.
     */
    fun bind() {
        itemView.findViewById<View>(R.id.firstPlayerRank).findViewById<AutoResizeTextView>(R.id.graphicalTitleRank).visibility = View.VISIBLE
        itemView.findViewById<View>(R.id.firstPlayerRank).findViewById<AutoResizeTextView>(R.id.graphicalTitleRank).text = RANK
        itemView.findViewById<View>(R.id.secondPlayerRank).findViewById<AutoResizeTextView>(R.id.graphicalTitleRank).visibility = View.VISIBLE
        itemView.findViewById<View>(R.id.secondPlayerRank).findViewById<AutoResizeTextView>(R.id.graphicalTitleRank).text = RANK
        setProperty(itemView.findViewById<View>(R.id.firstPlayerDescription), FIRST_PLAYER)
        setProperty(itemView.findViewById<View>(R.id.secondPlayerDescription), SECOND_PLAYER)
        itemView.findViewById<AutoResizeTextView>(R.id.date).text = DATE
        itemView.findViewById<AutoResizeTextView>(R.id.event).text = EVENT
    }

    private fun setProperty(playerDescription: View, textPlayerTitle: String) {
        playerDescription.findViewById<ImageView>(R.id.playerPhoto).visibility = View.GONE
        playerDescription.findViewById<AutoResizeTextView>(R.id.playerName).visibility = View.GONE
        playerDescription.findViewById<AutoResizeTextView>(R.id.playerTitle).visibility = View.VISIBLE
        playerDescription.findViewById<AutoResizeTextView>(R.id.playerTitle).text = textPlayerTitle
    }

    companion object {
        private const val RANK     = "RANK"
        private const val FIRST_PLAYER = "FIRST PLAYER"
        private const val SECOND_PLAYER = "SECOND PLAYER"
        private const val EVENT    = "EVENT"
        private const val DATE     = "DATE"
        /**
         * Compared literally against position strings in setJumpPos, which then shows no jump
         * instead of parsing.
         */
        private const val OVER_999 = "> 999"
    }
}
