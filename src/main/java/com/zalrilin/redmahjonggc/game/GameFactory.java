/*
 * Supplies the base game framework with this game's parts: a new GameState built around the given
 * table, and GameActivity as its activity class.
 */
package com.zalrilin.redmahjonggc.game;

import com.syvavex.base.game.AbstractGameFactory;
import com.syvavex.base.game.BaseGameActivity;
import com.syvavex.base.game.model.BaseGameState;
import com.syvavex.base.model.BaseTable;

public class GameFactory extends AbstractGameFactory {
	@Override
	public BaseGameState createGameState(BaseTable table) {
		return new GameState(table);
	}

	@Override
	public Class<? extends BaseGameActivity> getGameActivityClass() {
		return GameActivity.class;
	}
}
