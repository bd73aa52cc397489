/*
 * Extends the base table listener with a callback for incoming chat lines.
 */
package com.zalrilin.redmahjonggc.game;

import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.ChatLineModel;

public interface OnGameMahjongTableChangedListener extends BaseTable.OnTableChangedListener
{
	void onChatMessageReceived(ChatLineModel message);
}
