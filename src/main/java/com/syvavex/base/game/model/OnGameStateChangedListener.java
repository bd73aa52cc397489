package com.syvavex.base.game.model;

/**
 * Told by BaseGameState about the course of the game at its table.
 */
public interface OnGameStateChangedListener {
    void onTurnChanged(Color color);

    void onGameStarted();

    void onGameFinished();

    void onRoundStarted();

    void onRoundFinished();

    void onScoreChanged();

    void onPhaseChanged();

    void onReject();

    void onOpponentLostConnection();

    void onOpponentReconnected();

    void onConnectionProblemsStart();

    void onConnectionProblemsEnd();
}
