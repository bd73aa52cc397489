package com.syvavex.base.utils;

import com.syvavex.base.game.model.BaseGameState;
import com.syvavex.base.model.Player;

/** Builds a game's text for sharing a game result. */
public abstract class SharingHelper {
    public abstract Sharing.SharingObject createSharingObject(Player currentPlayer, BaseGameState baseGameState);
}
