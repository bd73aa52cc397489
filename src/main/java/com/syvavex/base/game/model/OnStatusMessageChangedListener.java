package com.syvavex.base.game.model;

/**
 * Told when the game state's status line text changes.
 */
public interface OnStatusMessageChangedListener {
    void onStatusMessageChanged(String message, float fontSize);
}
