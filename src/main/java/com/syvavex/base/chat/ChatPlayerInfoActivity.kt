/*
 * Profile screen for one player, looked up by pid in the TCP client's DataProvider. The mute and
 * ignore boxes write straight into the Player. The invite button appears only when the caller asks
 * for it and an invite makes sense. On each open it requests fresh stats. It listens for stat
 * changes until destroyed and redraws through showPlayer, which is safe to run before the reply
 * arrives.
 */
package com.syvavex.base.chat

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.syvavex.base.BaseActivity
import com.syvavex.base.R
import com.syvavex.base.domain.helpers.SendMessageHelper
import com.syvavex.base.misc.DataProvider
import com.syvavex.base.model.InviteType
import com.syvavex.base.model.Player

/**
 * Profile of a player of the hall (extra PLAYER_EXTRA = pid): avatar, name, rating, status,
 * country and statistics, with mute and ignore switches. With "show_invite_button" it also offers
 * to invite the player to the user's table.
 */
class ChatPlayerInfoActivity : BaseActivity(), DataProvider.OnCurrentPlayerStatChangeListener {

    private var player: Player? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val dataProvider = connectManager.tcpClient?.dataProvider
        // A missing extra gives pid -1, which is expected to find no player.
        player = dataProvider?.getPlayer(intent.getIntExtra(PLAYER_EXTRA, -1))
        val shown = player
        // Without a connection or a known player there is nothing to show, so the screen closes
        // before any layout is set.
        if (dataProvider == null || shown == null) {
            finish()
            return
        }
        setContentView(R.layout.chat_player_info)

        findViewById<CheckBox>(R.id.muteCheckbox)?.apply {
            isChecked = shown.isMuted
            // The player object is changed directly; nothing is sent to the server here.
            setOnCheckedChangeListener { _, checked -> shown.isMuted = checked }
        }
        findViewById<CheckBox>(R.id.ignoreCheckbox)?.apply {
            isChecked = shown.isIgnored
            setOnCheckedChangeListener { _, checked -> shown.isIgnored = checked }
        }

        val myTable = dataProvider.myTable
        val inviteButton = findViewById<Button>(R.id.inviteButton)
        // Needs the caller's flag, a table of the user's own with a free seat, and a player other
        // than the user, compared by identity.
        if (intent.getBooleanExtra(SHOW_INVITE_BUTTON, false) && myTable != null && !myTable.isAllPlaying
            && shown !== dataProvider.currentPlayer) {
            inviteButton?.visibility = View.VISIBLE
            inviteButton?.setOnClickListener {
                SendMessageHelper.getInstance(connectManager.tcpClient!!).sendInvite(shown.pid, myTable.tid, InviteType.IND)
                // Echoes a local confirmation line into the table's chat, since the invite itself
                // produces no chat line here.
                dataProvider.showMessage("> " + getString(R.string.TABLE_INVITATION_SENT), myTable.tid, 0)
                finish()
            }
        } else {
            inviteButton?.visibility = View.GONE
        }

        // Registered before the request is sent, so a fast reply is not missed.
        dataProvider.addOnCurrentPlayerStatChangeListener(this)
        // The statistics (and the custom avatar's user id) come with the FINGER reply, asked afresh at each opening.
        SendMessageHelper.getInstance(connectManager.tcpClient!!).sendFingerPid(shown.pid)
        showPlayer()
    }

    override fun onDestroy() {
        connectManager.tcpClient?.dataProvider?.removeOnCurrentPlayerStatChangeListener(this)
        super.onDestroy()
    }

    override fun onCurrentPlayerStatChange() {
        // The stat callback may come from the network thread; views are touched only on the UI
        // thread.
        runOnUiThread { showPlayer() }
    }

    private fun showPlayer() {
        val p = player ?: return
        findViewById<ImageView>(R.id.playerAvatar)?.setImageBitmap(p.getAvatar(Player.AvatarSize.BIG))
        findViewById<TextView>(R.id.playerName)?.text = p.name
        findViewById<TextView>(R.id.playerRating)?.text = p.rating.toString()
        findViewById<TextView>(R.id.playerStatus)?.text = p.status
        findViewById<TextView>(R.id.playerCountry)?.text = p.country ?: ""
        val stat = p.statistics
        findViewById<TextView>(R.id.playerStats)?.text =
            if (stat == null) "" else getString(R.string.chat_player_stats, stat.nGames, stat.nWin, stat.nLost, stat.nDraw)
    }

    override fun isAuthorizationRequires(): Boolean = true

    companion object {
        const val PLAYER_EXTRA = "PLAYER_EXTRA"
        const val SHOW_INVITE_BUTTON = "show_invite_button"
    }
}
