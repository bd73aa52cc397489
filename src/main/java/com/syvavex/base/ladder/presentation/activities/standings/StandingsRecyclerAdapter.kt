/*
 * Shows one of nine standings tables as a scrolling list: the first row is a column header and
 * every other row is an entry from the response's data list. The adapter holds a single response
 * of unchecked type. It re-checks the response's runtime class in onCreateViewHolder, getItemCount
 * and onBindViewHolder, and that class decides which card layout is inflated, how many rows exist
 * and which fields fill which columns. onBindViewHolder passes the cell strings to one of four
 * setRows overloads, picked by how many strings it passes, and each overload writes into the view
 * IDs of one card width. Each player row loads an avatar image, and tapping a player's name opens
 * that player's info screen.
 */
package com.syvavex.base.ladder.presentation.activities.standings

import android.graphics.Typeface
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.syvavex.base.R
import com.syvavex.base.ladder.model.standings.model.ResponseBestStreaks
import com.syvavex.base.ladder.model.standings.model.ResponseFormerNumberOnes
import com.syvavex.base.ladder.model.standings.model.ResponseLastMonthlyPrizeWinners
import com.syvavex.base.ladder.model.standings.model.ResponseMostGamesPlayed
import com.syvavex.base.ladder.model.standings.model.ResponseMostTourneyGamesWon
import com.syvavex.base.ladder.model.standings.model.ResponseMostTourneysWon
import com.syvavex.base.ladder.model.standings.model.ResponseMostWins
import com.syvavex.base.ladder.model.standings.model.ResponseTopRank
import com.syvavex.base.ladder.model.standings.model.ResponseTopWinsPercent
import com.syvavex.base.ladder.presentation.activities.playerInfo.LadderPlayerInfoActivity
import com.squareup.picasso.Picasso

/**
 * response is typed Any, so nothing at compile time limits it to the standings models, and a value
 * of any other class yields zero rows. Every method below repeats the same type checks. Adding a
 * table therefore means adding a branch to getItemCount and onBindViewHolder, and also to
 * onCreateViewHolder unless the table has five columns.
 */
class StandingsRecyclerAdapter(private val response: Any) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The layout depends only on the response type, not on viewType, so header and data rows use
     * the same card. The column count chosen here must match the setRows overload that
     * onBindViewHolder calls for the same type, because each overload looks up only its own
     * width's view IDs. For example, ResponseTopRank inflates the four-column card and binds four
     * strings.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (response) {
            is ResponseFormerNumberOnes, is ResponseLastMonthlyPrizeWinners -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.standings_3_col_card, parent, false)
                StandingsViewHolder(view)
            }
            is ResponseTopRank, is ResponseMostGamesPlayed -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.standings_4_col_card, parent, false)
                StandingsViewHolder(view)
            }
            is ResponseMostTourneyGamesWon -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.standings_6_col_card, parent, false)
                StandingsViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.standings_5_col_card, parent, false)
                StandingsViewHolder(view)
            }
        }
    }

    // One extra item for the header row at position 0
    override fun getItemCount(): Int {
        // Each branch is smart-cast so that data can be read from the concrete class. With three
        // entries in data the count is 4: position 0 is the header and positions 1 to 3 map to
        // data[0] to data[2]. An empty data list still shows the header row on its own.
        return when (response) {
            is ResponseTopRank -> response.data.size + 1
            is ResponseMostWins -> response.data.size + 1
            is ResponseTopWinsPercent -> response.data.size + 1
            is ResponseMostGamesPlayed -> response.data.size + 1
            is ResponseMostTourneyGamesWon -> response.data.size + 1
            is ResponseMostTourneysWon -> response.data.size + 1
            is ResponseBestStreaks -> response.data.size + 1
            is ResponseFormerNumberOnes -> response.data.size + 1
            is ResponseLastMonthlyPrizeWinners -> response.data.size + 1
            else -> 0
        }
    }

    /**
     * Every branch follows the same pattern. Position 0 paints the header background, lets the row
     * wrap its content and writes fixed labels without a userID. Any other position reads
     * data[position - 1] and passes the entry's userID, which switches setRows into its player-row
     * styling. Types outside the nine branches bind nothing, and getItemCount reports zero rows
     * for them.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (response) {
            is ResponseTopRank -> {
                // Data rows start at position 1 because the header takes position 0, so position 3
                // reads data[2].
                if (position != 0) {
                    // The last argument is the entry's userID as a Long. setRows treats 0 as no
                    // player, so an entry whose id converts to 0 would be styled like the header,
                    // with no avatar, click listener or bold cells.
                    setRows(
                        holder,
                        response.data[position -1].rank.toString(),
                        response.data[position -1].name,
                        response.data[position -1].nGames.toString(),
                        response.data[position -1].idle.toString(),
                        response.data[position -1].userID.toLong()
                    )
                } else {
                    // The header colour is set only in this branch. getItemViewType gives position
                    // 0 its own view type, so this background stays on the header holder and is
                    // not carried into data rows.
                    holder.itemView.setBackgroundColor(
                        ContextCompat.getColor(
                            holder.itemView.context,
                            R.color.ladder_table_header_original
                        )
                    )
                    // Overrides the row's height with WRAP_CONTENT so that multi-line labels such
                    // as IDLE\nDAYS fit. Data rows keep the height set in the layout.
                    holder.itemView.findViewById<LinearLayout>(R.id.standing4TableRow).layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    // No userID is passed here, so it defaults to 0 and setRows hides the avatar
                    // and centres the NAME label instead of loading an image.
                    setRows(holder, "#", "NAME","GAMES","IDLE\nDAYS")
                }
            }
            is ResponseMostWins -> {
                if (position != 0) {
                    // spot is passed without conversion, so in this model it is already a String.
                    // ResponseTopRank and ResponseMostGamesPlayed instead convert their rank or
                    // spot with toString().
                    setRows(
                        holder,
                        response.data[position -1].spot,
                        response.data[position -1].name,
                        response.data[position -1].nWon.toString(),
                        response.data[position -1].nGames.toString(),
                        response.data[position -1].idle.toString(),
                        response.data[position -1].userID.toLong()
                    )
                } else {
                    holder.itemView.setBackgroundColor(
                        ContextCompat.getColor(
                            holder.itemView.context,
                            R.color.ladder_table_header_original
                        )
                    )
                    holder.itemView.findViewById<LinearLayout>(R.id.standing5TableRow).layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    // Five labels select the five-column overload, which matches the card inflated
                    // for this type in the else branch of onCreateViewHolder.
                    setRows(holder, "#", "NAME","NWINS","GAMES","IDLE\nDAYS")
                }
            }
            is ResponseTopWinsPercent -> {
                if (position != 0) {
                    setRows(
                        holder,
                        response.data[position -1].spot,
                        response.data[position -1].name,
                        response.data[position -1].winPC.toString(),
                        response.data[position -1].nGames.toString(),
                        response.data[position -1].idle.toString(),
                        response.data[position -1].userID.toLong()
                    )
                } else {
                    holder.itemView.setBackgroundColor(
                        ContextCompat.getColor(
                            holder.itemView.context,
                            R.color.ladder_table_header_original
                        )
                    )
                    holder.itemView.findViewById<LinearLayout>(R.id.standing5TableRow).layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    setRows(holder, "#", "NAME","WINPC","GAMES\nPLAYED","IDLE\nDAYS")
                }
            }
            is ResponseMostGamesPlayed -> {
                if (position != 0) {
                    setRows(
                        holder,
                        response.data[position -1].spot.toString(),
                        response.data[position -1].name,
                        response.data[position -1].nGames.toString(),
                        response.data[position -1].idle.toString(),
                        response.data[position -1].userID.toLong()
                    )
                } else {
                    holder.itemView.setBackgroundColor(
                        ContextCompat.getColor(
                            holder.itemView.context,
                            R.color.ladder_table_header_original
                        )
                    )
                    holder.itemView.findViewById<LinearLayout>(R.id.standing4TableRow).layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    setRows(holder, "#", "NAME","GAMES","IDLE\nDAYS")
                }
            }
            is ResponseMostTourneyGamesWon -> {
                if (position != 0) {
                    setRows(
                        holder,
                        response.data[position -1].spot.toString(),
                        response.data[position -1].name,
                        response.data[position -1].nTrnGames.toString(),
                        response.data[position -1].nTrnGamesWon.toString(),
                        response.data[position -1].nTourneys.toString(),
                        response.data[position -1].idle.toString(),
                        response.data[position -1].userID.toLong()
                    )
                } else {
                    holder.itemView.setBackgroundColor(
                        ContextCompat.getColor(
                            holder.itemView.context,
                            R.color.ladder_table_header_original
                        )
                    )
                    holder.itemView.findViewById<LinearLayout>(R.id.standing6TableRow).layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    // Each tournament label is split over three lines with \n, which is why the
                    // WRAP_CONTENT height set just above matters most for this card.
                    setRows(holder, "#","NAME","NTOURNEY\nGAMES\nPLAYED","NTOURNEY\nGAMES\nWON","NTOURNEYS","IDLE\nDAYS")
                }
            }
            is ResponseMostTourneysWon -> {
                if (position != 0) {
                    setRows(
                        holder,
                        response.data[position -1].spot,
                        response.data[position -1].name,
                        response.data[position -1].nTourneysWon.toString(),
                        response.data[position -1].nTourneys.toString(),
                        response.data[position -1].idle.toString(),
                        response.data[position -1].userID.toLong()
                    )
                } else {
                    holder.itemView.setBackgroundColor(
                        ContextCompat.getColor(
                            holder.itemView.context,
                            R.color.ladder_table_header_original
                        )
                    )
                    holder.itemView.findViewById<LinearLayout>(R.id.standing5TableRow).layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    setRows(holder, "#","NAME","NTOURNEYS\nWON","NTOURNEYS","IDLE\nDAYS")
                }
            }
            is ResponseBestStreaks -> {
                if (position != 0) {
                    setRows(
                        holder,
                        response.data[position -1].spot,
                        response.data[position -1].name,
                        response.data[position -1].bestStreak.toString(),
                        response.data[position -1].nGames.toString(),
                        response.data[position -1].idle.toString(),
                        response.data[position -1].userID.toLong()
                    )
                } else {
                    holder.itemView.setBackgroundColor(
                        ContextCompat.getColor(
                            holder.itemView.context,
                            R.color.ladder_table_header_original
                        )
                    )
                    holder.itemView.findViewById<LinearLayout>(R.id.standing5TableRow).layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    setRows(holder, "#","NAME","BEST\nSTREAK","GAMES","IDLE\nDAYS")
                }
            }
            is ResponseFormerNumberOnes -> {
                if (position != 0) {
                    // reportTime is passed straight through as text, so the DATE column shows
                    // whatever format the response carries. The same applies to prizeTime in the
                    // next branch.
                    setRows(
                        holder,
                        response.data[position -1].spot,
                        response.data[position -1].name,
                        response.data[position -1].reportTime,
                        response.data[position -1].userID.toLong()
                    )
                } else {
                    holder.itemView.setBackgroundColor(
                        ContextCompat.getColor(
                            holder.itemView.context,
                            R.color.ladder_table_header_original
                        )
                    )
                    holder.itemView.findViewById<LinearLayout>(R.id.standing3TableRow).layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    setRows(holder, "#","NAME","DATE")
                }
            }
            is ResponseLastMonthlyPrizeWinners -> {
                if (position != 0) {
                    setRows(
                        holder,
                        response.data[position -1].spot,
                        response.data[position -1].name,
                        response.data[position -1].prizeTime,
                        response.data[position -1].userID.toLong()
                    )
                } else {
                    holder.itemView.setBackgroundColor(
                        ContextCompat.getColor(
                            holder.itemView.context,
                            R.color.ladder_table_header_original
                        )
                    )
                    holder.itemView.findViewById<LinearLayout>(R.id.standing3TableRow).layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    setRows(holder, "#","NAME","DATE")
                }
            }
        }
    }

    /**
     * Header and data rows return different view types even though onCreateViewHolder inflates the
     * same layout for both. RecyclerView only reuses a holder for a position of the same view
     * type. As a result, the header's background colour, hidden avatar, centred name cell and
     * WRAP_CONTENT height never reach a data row, and data-row listeners and bold text never reach
     * the header.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            0
        } else {
            1
        }
    }

    /**
     * Fills a three-column card. A userID of 0, the default used by the header calls, means no
     * player: the avatar view is hidden and the name cell is centred. Any other id makes the name
     * cell clickable, bolds the other two cells and loads the player's avatar. Neither branch
     * undoes what the other sets, so the view-type split in getItemViewType is what keeps header
     * and player styling apart.
     */
    fun setRows(holder: RecyclerView.ViewHolder, str1: String, str2: String, str3: String, userID: Long = 0){
        holder.itemView.findViewById<TextView>(R.id.stand_3_col_1).text = str1
        holder.itemView.findViewById<TextView>(R.id.stand_3_col_2).text = str2
        holder.itemView.findViewById<TextView>(R.id.stand_3_col_3).text = str3
        if (userID != 0L) {
            // Only the name column opens the player screen. The lambda captures this row's userID,
            // and binding again replaces the previous listener, so a recycled row opens the player
            // it now shows.
            holder.itemView.findViewById<TextView>(R.id.stand_3_col_2).setOnClickListener {
                LadderPlayerInfoActivity.newInstance(holder.itemView.context, userID)
            }
            // Column 2 is not bolded, so names keep the layout's typeface while the rank and value
            // cells are emphasised.
            holder.itemView.findViewById<TextView>(R.id.stand_3_col_1).typeface = Typeface.DEFAULT_BOLD
            holder.itemView.findViewById<TextView>(R.id.stand_3_col_3).typeface = Typeface.DEFAULT_BOLD
            // Picasso fetches the avatar for this userID asynchronously and sets it on the avatar
            // view. The player id is the only part of the request that varies from row to row.
            Picasso.get().load("https://avatars.example/cgi-bin/get_avatar.plx?size=6&uid=$userID").into(
                holder.itemView.findViewById(R.id.stand_3_avatar) as ImageView
            )

        } else {
            // GONE removes the avatar from the layout instead of leaving an empty slot, and the
            // centred gravity places the header label in the middle of its cell.
            holder.itemView.findViewById<ImageView>(R.id.stand_3_avatar).visibility = View.GONE
            holder.itemView.findViewById<TextView>(R.id.stand_3_col_2).gravity = Gravity.CENTER


        }

    }

    /**
     * Same logic as the three-column overload, applied to the stand_4 view IDs of the four-column
     * card used by ResponseTopRank and ResponseMostGamesPlayed. Player rows get bold text in
     * columns 1, 3 and 4.
     */
    fun setRows(holder: RecyclerView.ViewHolder, str1: String, str2: String, str3: String, str4: String, userID: Long = 0){
        holder.itemView.findViewById<TextView>(R.id.stand_4_col_1).text = str1
        holder.itemView.findViewById<TextView>(R.id.stand_4_col_2).text = str2
        holder.itemView.findViewById<TextView>(R.id.stand_4_col_3).text = str3
        holder.itemView.findViewById<TextView>(R.id.stand_4_col_4).text = str4
        if (userID != 0L) {
            holder.itemView.findViewById<TextView>(R.id.stand_4_col_2).setOnClickListener {
                LadderPlayerInfoActivity.newInstance(holder.itemView.context, userID)
            }
            holder.itemView.findViewById<TextView>(R.id.stand_4_col_1).typeface = Typeface.DEFAULT_BOLD
            holder.itemView.findViewById<TextView>(R.id.stand_4_col_3).typeface = Typeface.DEFAULT_BOLD
            holder.itemView.findViewById<TextView>(R.id.stand_4_col_4).typeface = Typeface.DEFAULT_BOLD
            Picasso.get().load("https://avatars.example/cgi-bin/get_avatar.plx?size=6&uid=$userID").into(
                holder.itemView.findViewById(R.id.stand_4_avatar) as ImageView
            )

        } else {
            holder.itemView.findViewById<ImageView>(R.id.stand_4_avatar).visibility = View.GONE
            holder.itemView.findViewById<TextView>(R.id.stand_4_col_2).gravity = Gravity.CENTER


        }

    }

    /**
     * Five-column variant used by ResponseMostWins, ResponseTopWinsPercent,
     * ResponseMostTourneysWon and ResponseBestStreaks. The positional arguments fix the column
     * order, and all of them are Strings, so swapping two fields at a call site would put values
     * under the wrong header labels without any compile error.
     */
    fun setRows(holder: RecyclerView.ViewHolder, str1: String, str2: String, str3: String, str4: String, str5: String, userID: Long = 0){
        holder.itemView.findViewById<TextView>(R.id.stand_5_col_1).text = str1
        holder.itemView.findViewById<TextView>(R.id.stand_5_col_2).text = str2
        holder.itemView.findViewById<TextView>(R.id.stand_5_col_3).text = str3
        holder.itemView.findViewById<TextView>(R.id.stand_5_col_4).text = str4
        holder.itemView.findViewById<TextView>(R.id.stand_5_col_5).text = str5
        if (userID != 0L) {
            holder.itemView.findViewById<TextView>(R.id.stand_5_col_2).setOnClickListener {
                LadderPlayerInfoActivity.newInstance(holder.itemView.context, userID)
            }
            holder.itemView.findViewById<TextView>(R.id.stand_5_col_1).typeface = Typeface.DEFAULT_BOLD
            holder.itemView.findViewById<TextView>(R.id.stand_5_col_3).typeface = Typeface.DEFAULT_BOLD
            holder.itemView.findViewById<TextView>(R.id.stand_5_col_4).typeface = Typeface.DEFAULT_BOLD
            holder.itemView.findViewById<TextView>(R.id.stand_5_col_5).typeface = Typeface.DEFAULT_BOLD
            Picasso.get().load("https://avatars.example/cgi-bin/get_avatar.plx?size=6&uid=$userID").into(
                holder.itemView.findViewById(R.id.stand_5_avatar) as ImageView
            )

        } else {
            holder.itemView.findViewById<ImageView>(R.id.stand_5_avatar).visibility = View.GONE
            holder.itemView.findViewById<TextView>(R.id.stand_5_col_2).gravity = Gravity.CENTER


        }

    }

    /**
     * Six-column variant, used only by ResponseMostTourneyGamesWon. The columns are spot, name,
     * tournament games played, tournament games won, tournaments and idle days, in the same order
     * as the header labels.
     */
    fun setRows(holder: RecyclerView.ViewHolder, str1: String, str2: String, str3: String, str4: String, str5: String, str6: String, userID: Long = 0){
        holder.itemView.findViewById<TextView>(R.id.stand_6_col_1).text = str1
        holder.itemView.findViewById<TextView>(R.id.stand_6_col_2).text = str2
        holder.itemView.findViewById<TextView>(R.id.stand_6_col_3).text = str3
        holder.itemView.findViewById<TextView>(R.id.stand_6_col_4).text = str4
        holder.itemView.findViewById<TextView>(R.id.stand_6_col_5).text = str5
        holder.itemView.findViewById<TextView>(R.id.stand_6_col_6).text = str6
        // As in the narrower overloads, 0 marks the header call, which passes six labels and no
        // id.
        if (userID != 0L) {
            holder.itemView.findViewById<TextView>(R.id.stand_6_col_2).setOnClickListener {
                LadderPlayerInfoActivity.newInstance(holder.itemView.context, userID)
            }
            holder.itemView.findViewById<TextView>(R.id.stand_6_col_1).typeface = Typeface.DEFAULT_BOLD
            holder.itemView.findViewById<TextView>(R.id.stand_6_col_3).typeface = Typeface.DEFAULT_BOLD
            holder.itemView.findViewById<TextView>(R.id.stand_6_col_4).typeface = Typeface.DEFAULT_BOLD
            holder.itemView.findViewById<TextView>(R.id.stand_6_col_5).typeface = Typeface.DEFAULT_BOLD
            holder.itemView.findViewById<TextView>(R.id.stand_6_col_6).typeface = Typeface.DEFAULT_BOLD
            Picasso.get().load("https://avatars.example/cgi-bin/get_avatar.plx?size=6&uid=$userID").into(
                holder.itemView.findViewById(R.id.stand_6_avatar) as ImageView
            )

        } else {
            // Header path for the six-column card: hides the avatar and centres the NAME label.
            holder.itemView.findViewById<ImageView>(R.id.stand_6_avatar).visibility = View.GONE
            holder.itemView.findViewById<TextView>(R.id.stand_6_col_2).gravity = Gravity.CENTER


        }
    }
}
