/*
 * Binds one row of the top-players table: four columns, each showing a player's rank, name and
 * avatar. The init block looks up all twelve views once. bind fills them for the four players the
 * adapter passes, and tapping a name calls showPlayerInfo with that player.
 */
package com.syvavex.base.ladder.presentation.activities.main.ladderhalladapter.ladderholder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syvavex.base.R
import com.syvavex.base.ladder.model.Player
import com.syvavex.base.ladder.presentation.activities.playerInfo.LadderPlayerInfoActivity
import com.squareup.picasso.Picasso

class PlayersTableHolder(private val view: View) : RecyclerView.ViewHolder(view) {

    var rangColumn1: TextView?
    var rangColumn2: TextView?
    var rangColumn3: TextView?
    var rangColumn4: TextView?

    var userNameCol1: TextView?
    var userNameCol2: TextView?
    var userNameCol3: TextView?
    var userNameCol4: TextView?

    var userAvatarCol1: ImageView?
    var userAvatarCol2: ImageView?
    var userAvatarCol3: ImageView?
    var userAvatarCol4: ImageView?

    init {
        rangColumn1 = view.findViewById(R.id.rangColumn1)
        rangColumn2 = view.findViewById(R.id.rangColumn2)
        rangColumn3 = view.findViewById(R.id.rangColumn3)
        rangColumn4 = view.findViewById(R.id.rangColumn4)

        userNameCol1 = view.findViewById(R.id.userNameCol1)
        userNameCol2 = view.findViewById(R.id.userNameCol2)
        userNameCol3 = view.findViewById(R.id.userNameCol3)
        userNameCol4 = view.findViewById(R.id.userNameCol4)

        userAvatarCol1 = view.findViewById(R.id.userAvatarCol1)
        userAvatarCol2 = view.findViewById(R.id.userAvatarCol2)
        userAvatarCol3 = view.findViewById(R.id.userAvatarCol3)
        userAvatarCol4 = view.findViewById(R.id.userAvatarCol4)
    }

    fun bind(
        playersCol1: Player,
        playersCol2: Player,
        playersCol3: Player,
        playersCol4: Player
    ) {
        // Concatenating with a string turns each rank into text; the !! calls throw if the row
        // layout lacks one of these ids.
        rangColumn1!!.text = "" + playersCol1.rank
        rangColumn2!!.text = "" + playersCol2.rank
        rangColumn3!!.text = "" + playersCol3.rank
        rangColumn4!!.text = "" + playersCol4.rank

        userNameCol1!!.text = playersCol1.usr
        userNameCol2!!.text = playersCol2.usr
        userNameCol3!!.text = playersCol3.usr
        userNameCol4!!.text = playersCol4.usr

        // Picasso loads each avatar asynchronously into its image view.
        Picasso.get().load(playersCol1.avatar).into(userAvatarCol1)
        Picasso.get().load(playersCol2.avatar).into(userAvatarCol2)
        Picasso.get().load(playersCol3.avatar).into(userAvatarCol3)
        Picasso.get().load(playersCol4.avatar).into(userAvatarCol4)

        // Listeners are set on every bind and replace those from an earlier binding, so a recycled
        // row opens the players it now shows.
        userNameCol1!!.setOnClickListener {
            showPlayerInfo(playersCol1)
        }

        userNameCol2!!.setOnClickListener {
            showPlayerInfo(playersCol2)
        }

        userNameCol3!!.setOnClickListener {
            showPlayerInfo(playersCol3)
        }

        userNameCol4!!.setOnClickListener {
            showPlayerInfo(playersCol4)
        }
    }

    fun showPlayerInfo(user: Player) {
        // The player's id is converted to Long and passed to newInstance together with the row
        // view's context.
        LadderPlayerInfoActivity.newInstance(view.context, user.userID.toLong())
    }
}
