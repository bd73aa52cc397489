package com.syvavex.base.game;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.game.model.BaseGameState;
import com.syvavex.base.model.BaseTable;

/**
 * Binds the platform to one game: it builds the game state of a table and names the game screen.
 * The game's application creates the single instance.
 */
public abstract class AbstractGameFactory {

    public static AbstractGameFactory getInstance() {
        return BaseApplication.getInstance().getGameFactory();
    }

    public abstract BaseGameState createGameState(BaseTable table);

    public abstract Class<? extends BaseGameActivity> getGameActivityClass();
}
