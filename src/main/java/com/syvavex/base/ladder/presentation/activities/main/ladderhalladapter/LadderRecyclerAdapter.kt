/*
 * Lays out a ladder screen as one flat RecyclerView list with three sections: a top-players table
 * of five rows between a header and a footer, a tourneys header with one row per tourney, and a
 * news header with one row per news item. The init block computes every section boundary once from
 * the ladder's list sizes. getItemViewType, onBindViewHolder and getItemCount all read these
 * positions, so they match only while the ladder's lists keep the sizes they had at construction.
 */
package com.syvavex.base.ladder.presentation.activities.main.ladderhalladapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.syvavex.base.R
import com.syvavex.base.ladder.model.Ladder
import com.syvavex.base.ladder.model.Player
import com.syvavex.base.ladder.presentation.activities.main.ladderhalladapter.ladderholder.FooterTableHolder
import com.syvavex.base.ladder.presentation.activities.main.ladderhalladapter.ladderholder.HeaderTableHolder
import com.syvavex.base.ladder.presentation.activities.main.ladderhalladapter.ladderholder.NewsTableHolder
import com.syvavex.base.ladder.presentation.activities.main.ladderhalladapter.ladderholder.PlayersTableHolder
import com.syvavex.base.ladder.presentation.activities.main.ladderhalladapter.ladderholder.TourneysTableHolder
import kotlinx.coroutines.CoroutineScope

/**
 * The scope is passed only to the tourney row holders created in onCreateViewHolder.
 */
class LadderRecyclerAdapter (private val ladder: Ladder, private val scope: CoroutineScope) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var topPlayers: List<Player>
    /**
     * Fixed number of player rows; with four columns per row it covers 20 players.
     */
    val PLAYERS_ROWS_COUNT = 5
    var headerTopPlayersPos: Int
    var startTopPlayersPos: Int
    var finishTopPlayersPos: Int
    var footerTopPlayersPos: Int

    var headerTourneysPos: Int
    var startTourneysPos: Int
    var finishTourneysPos: Int
    var newsRowsCount: Int
    var tourneysRowsCount: Int

    var headerNewsPos: Int
    var startNewsPos: Int
    var finishNewsPos: Int

    init {
        headerTopPlayersPos = 0
        newsRowsCount = ladder.news.size
        tourneysRowsCount =  ladder.tourneys.size

        // Joins both ranking lists into one list that the player rows index from 0 to 19; binding
        // row 5 reads index 19, so the two lists together need at least 20 players.
        topPlayers = ladder.top1_10.toMutableList().apply {
            addAll(ladder.top11_20)
        }

        startTopPlayersPos = headerTopPlayersPos + 1
        finishTopPlayersPos = startTopPlayersPos + PLAYERS_ROWS_COUNT - 1
        footerTopPlayersPos = finishTopPlayersPos + 1

        // Worked layout with 2 tourneys and 3 news items: top header 0, player rows 1..5, footer
        // 6, tourney header 7, tourney rows 8..9, news header 10, news rows 11..13. With no
        // tourneys, finish ends one below start, so the tourney range is empty and the news header
        // sits at 8.
        headerTourneysPos = footerTopPlayersPos + 1
        startTourneysPos = headerTourneysPos + 1
        finishTourneysPos = startTourneysPos + tourneysRowsCount - 1

        headerNewsPos = finishTourneysPos + 1
        startNewsPos = headerNewsPos + 1
        finishNewsPos = startNewsPos + newsRowsCount - 1
    }

    /**
     * Headers are tested first; any position not caught by a header, the footer or the tourney and
     * news ranges is reported as a player row, which within the item count leaves only 1..5.
     */
    override fun getItemViewType(position: Int): Int {
        if (position == headerTopPlayersPos || position == headerTourneysPos || position == headerNewsPos) {
            return RowType.HEADER_TABLE_ROW_TYPE.rowType
        }

        if (position == footerTopPlayersPos) {
            return RowType.FOOTER_ROW_TYPE.rowType
        }

        if (startTourneysPos <= position && finishTourneysPos >= position) {
            return RowType.TOURNEYS_ROW_TYPE.rowType
        }

        if (startNewsPos <= position && finishNewsPos >= position) {
            return RowType.NEWS_ROW_TYPE.rowType
        }

        return RowType.PLAYERS_ROW_TYPE.rowType
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (position == headerTopPlayersPos) {
            (holder as HeaderTableHolder).bind("TOP 20 PLAYERS")
            return
        }

        if (startTopPlayersPos <= position && finishTopPlayersPos >= position) {
            // Each row shows four columns, each column holding a block of five consecutive players
            with(holder as PlayersTableHolder) {
                // Position p reads indices p-1, p+4, p+9 and p+14, so row 1 shows players 0, 5,
                // 10, 15 and row 5 shows 4, 9, 14, 19.
                bind(
                    topPlayers[position - 1],
                    topPlayers[position + 4],
                    topPlayers[position + 9],
                    topPlayers[position + 14]
                )
            }
        } else if (position == footerTopPlayersPos) {
            (holder as FooterTableHolder).bind(ladder.nextMonth)
        } else if (position == headerTourneysPos) {
            // The tourney header is always present; its text tells whether the tourney range below
            // it is empty.
            if (tourneysRowsCount != 0) {
                (holder as HeaderTableHolder).bind("LADDER TOURNEYS")
            } else {
                (holder as HeaderTableHolder).bind("NO TOURNEYS AVAILABLE NOW")
            }
        } else if (startTourneysPos <= position && finishTourneysPos >= position) {
            (holder as TourneysTableHolder).bind( ladder.tourneys[position - startTourneysPos])
        } else if (position == headerNewsPos) {
            (holder as HeaderTableHolder).bind("NEWS")
        } else if (startNewsPos <= position && finishNewsPos >= position) {
            (holder as NewsTableHolder).bind(ladder.news[position - startNewsPos])
        }
    }

    /**
     * Three headers and the footer, plus five player rows, plus one row per tourney and news item;
     * for 2 tourneys and 3 news items this gives 14, one past the last position 13.
     */
    override fun getItemCount(): Int {
        return 4 + PLAYERS_ROWS_COUNT + tourneysRowsCount + newsRowsCount
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Each branch must return the holder class that onBindViewHolder casts to for the same
        // view type, or binding throws a ClassCastException.
        when {
            viewType == RowType.HEADER_TABLE_ROW_TYPE.rowType -> {
                val v =
                    LayoutInflater.from(parent.context).inflate(R.layout.ladder_table_head_row, parent, false)
                return HeaderTableHolder(v)
            }
            viewType == RowType.PLAYERS_ROW_TYPE.rowType -> {
                val v =
                    LayoutInflater.from(parent.context).inflate(R.layout.ladder_table_players_row, parent, false)
                return PlayersTableHolder(v)
            }
            viewType == RowType.FOOTER_ROW_TYPE.rowType -> {
                val v =
                    LayoutInflater.from(parent.context).inflate(R.layout.ladder_table_footer_row, parent, false)
                return FooterTableHolder(v)
            }
            viewType == RowType.TOURNEYS_ROW_TYPE.rowType -> {
                val v =
                    LayoutInflater.from(parent.context).inflate(R.layout.ladder_table_tourneys_row, parent, false)
                return TourneysTableHolder(v, scope)
            }
            viewType == RowType.NEWS_ROW_TYPE.rowType -> {
                val v =
                    LayoutInflater.from(parent.context).inflate(R.layout.ladder_table_news_row, parent, false)
                return NewsTableHolder(v)
            }
            else -> {
                // Unknown view types fall back to a header row.
                val v =
                    LayoutInflater.from(parent.context).inflate(R.layout.ladder_table_head_row, parent, false)
                return HeaderTableHolder(v)
            }
        }
    }
}
