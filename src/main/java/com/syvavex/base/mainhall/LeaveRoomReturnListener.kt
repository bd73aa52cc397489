package com.syvavex.base.mainhall

import android.content.DialogInterface

import com.syvavex.base.data.network.TCPClient

internal class LeaveRoomReturnListener(private val client: TCPClient?) : DialogInterface.OnClickListener {

    /**
     * Leaves the tournament room whichever dialog button fired this, since the button index is
     * ignored.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        client?.leaveTournamentRoom()
    }
}
