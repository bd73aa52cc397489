package com.zalrilin.redmahjonggc.game;

import com.syvavex.base.game.model.OnGameStateChangedListener;

/**
 * Adds mahjong-specific callbacks. GameState only calls listeners that implement this interface.
 */
interface OnGameMahjongStateChangedListener extends OnGameStateChangedListener
{
	/**
	 * Called when a game delay notification is received.
	 *
	 * @param isGameDelay delay for this player
	 */
	void onGameDelayReceived(final boolean isGameDelay);

	/**
	 * Method shows or hides the start button.
	 *
	 * @param isEnabled new state button.
	 */
	void onStartButtonVisibility(boolean isEnabled);

	/**
	 * Receives the game description passed to loadGame, either at once or when the cache is
	 * replayed.
	 */
	void onLoadGameReceived(String moveJson);

	void onMoveReceived(String moveJson);
}
