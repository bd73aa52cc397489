/*
 * Builds and shows a dialog for one main-hall table with a play action and a watch action, each
 * shown as a button or, when blocked, as a text line giving the reason. showTableJoinDialog runs a
 * chain of checks on the table options and the current user's account, then lays out the views and
 * shows the dialog. Each later failing check replaces the message set by an earlier one. Button
 * clicks send a join request through the DataProvider taken from the TCP client at construction,
 * then close the dialog through the stored joinDialog, which hideDialog can also close from
 * outside.
 */
package com.syvavex.base.ui.dialogs

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import com.syvavex.base.BaseApplication
import com.syvavex.base.Game
import com.syvavex.base.R
import com.syvavex.base.domain.helpers.SendMessageHelper
import com.syvavex.base.httpserver.HTTPClient
import com.syvavex.base.mainhall.MainHallActivity
import com.syvavex.base.misc.DataProvider
import com.syvavex.base.model.BaseTable
import com.zenberel.utils.DIPConvertor
import com.zenberel.utils.Log

class TableJoinDialogHelper(private val context: Context) {
    /**
     * Holds the most recently shown dialog. It is null until showTableJoinDialog first reaches
     * show, so calling hideDialog before then does nothing.
     */
    private var joinDialog: DialogInterface? = null
    /**
     * Looked up once when the helper is created. If the TCP client is missing it stays null, and
     * the action buttons then only close the dialog.
     */
    private val dataProvider: DataProvider?

    init {
        val connectManager = BaseApplication.getInstance().connectManager
        val tcpClient = connectManager.tcpClient
        dataProvider = tcpClient?.dataProvider
    }

    fun showTableJoinDialog(table: BaseTable) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(context.getString(R.string.main_hall_table_action_title) + table.tableNumber)
        var playString = ""
        var watchString = ""
        var canPlay = true
        var canWatch = true
        var noPlay = false

        if (table.isAllPlaying) {
            canPlay = false
            playString = context.getString(R.string.join_table_too_full)
        }

        // Checked after the full-table test, so a table that is both full and invite-only shows
        // the invite-only message.
        if (table.opt.inviteOnly) {
            canPlay = false
            playString = context.getString(R.string.join_table_invite_only)
        }

        if (table.opt.cost > 0) {

            // If the balance changed, the reconnection dialog is shown instead and no join dialog
            // is built at all.
            if (HTTPClient.getInstance().didBalanceChange()) {
                HTTPClient.showReconnectionRequaredDialog()
                return
            }

            if (!HTTPClient.getInstance().currentUserInfo.isMoneyPlayer) {
                canPlay = false
                playString = context.getString(R.string.join_table_not_money)
                noPlay = true
            }

            // The user needs at least half the table cost. With a cost of 100, a balance of 49
            // blocks play and replaces any not-money message with the too-poor one, while a
            // balance of 50 passes this check.
            if (HTTPClient.getInstance().currentUserInfo.accountBalance < table.opt.cost / 2) {
                canPlay = false
                playString = context.getString(R.string.join_table_too_poor)
                noPlay = true
            }

            // The buy-tickets button appears only when play was blocked for money reasons, not
            // when the table is full or invite-only.
            if (noPlay) {
                builder.setPositiveButton(R.string.buy_tickets) { _, _ -> MainHallActivity.instance?.buyTickets() }
            }
        }

        if (table.opt.cost > 0) {
            canWatch = false
            watchString = context.getString(R.string.join_table_no_watch_ticket)
        }
        // Checked last, so on a paid table the no-watchers message wins over the ticket message.
        if (table.opt.noWatchers) {
            canWatch = false
            watchString = context.getString(R.string.join_table_no_watch_allowed)
        }

        // Only actions that passed every check get the generic play or watch label. Blocked ones
        // keep the last reason message that was set.
        if (canPlay) {
            playString = context.getString(R.string.main_hall_table_action_play)
        }
        if (canWatch) {
            watchString = context.getString(R.string.main_hall_table_action_watch)
        }

        val linearLayout = LinearLayout(context)
        linearLayout.orientation = LinearLayout.VERTICAL
        linearLayout.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        // Used by the reason text lines: a fixed height of 30dp with 8dp margins on every side.
        val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DIPConvertor.dptopx(30))
        layoutParams.leftMargin = DIPConvertor.dptopx(8)
        layoutParams.rightMargin = DIPConvertor.dptopx(8)
        layoutParams.topMargin = DIPConvertor.dptopx(8)
        layoutParams.bottomMargin = DIPConvertor.dptopx(8)

        val buttonLayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        buttonLayoutParams.gravity = Gravity.CENTER_HORIZONTAL

        // Game id 9 additionally shows the long match description
        if (Game.getInstance().gameId == 9) {
            val domLayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            domLayoutParams.leftMargin = DIPConvertor.dptopx(8)
            domLayoutParams.rightMargin = DIPConvertor.dptopx(8)
            domLayoutParams.topMargin = DIPConvertor.dptopx(8)
            domLayoutParams.bottomMargin = DIPConvertor.dptopx(8)

            val t = TextView(context)
            t.setTextColor(context.resources.getColor(R.color.text_black))
            t.layoutParams = domLayoutParams
            t.textSize = 18f
            t.text = playString
            t.text = table.getMatchStringLong()
            linearLayout.addView(t)
        }

        // A permitted action becomes a clickable button, and a blocked one becomes a plain text
        // line showing the reason.
        if (canPlay) {
            val button = Button(context)
            button.layoutParams = buttonLayoutParams
            button.text = playString
            button.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    Log.d(javaClass.simpleName, "call joinTable from MainHallActivity, first item click")
                    if (dataProvider != null) {
                        dataProvider.joinTable(context, table.tid, SendMessageHelper.JoinMode.PLAY, false, null)
                    }
                    joinDialog?.dismiss()
                }
            })
            linearLayout.addView(button)
        } else {
            val t = TextView(context)
            t.setTextColor(context.resources.getColor(R.color.text_black))
            t.layoutParams = layoutParams
            t.textSize = 18f
            t.text = playString
            linearLayout.addView(t)
        }

        if (canWatch) {
            val buttonWatch = Button(context)
            buttonWatch.layoutParams = buttonLayoutParams
            buttonWatch.text = watchString
            buttonWatch.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    Log.d(javaClass.simpleName, "call joinTable from MainHallActivity, second item click")
                    if (dataProvider != null) {
                        // Assigned before the watch request, so the observed table id is already
                        // set when joinTable runs.
                        dataProvider.observationTableID = table.tid
                    }
                    if (dataProvider != null) {
                        dataProvider.joinTable(context, table.tid, SendMessageHelper.JoinMode.WATCH, false, null)
                    }
                    joinDialog?.dismiss()
                }
            })
            linearLayout.addView(buttonWatch)
        } else {
            val t = TextView(context)
            t.layoutParams = layoutParams
            t.textSize = 18f
            t.setTextColor(context.resources.getColor(R.color.text_black))
            t.text = watchString
            linearLayout.addView(t)
        }

        builder.setView(linearLayout)
        builder.setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }

        val dialog = builder.create()
        // Stored before show so that the button handlers and hideDialog can dismiss this dialog.
        joinDialog = dialog
        dialog.show()
    }

    fun hideDialog() {
        joinDialog?.dismiss()
    }
}
