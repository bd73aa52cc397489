package com.syvavex.base.game.model;

/**
 * The two sides of a two-player clock and turn order.
 */
public enum Color {
    WHITE,
    BLACK;

    /**
     * The other side.
     */
    public Color reverse() {
        return this == WHITE ? BLACK : WHITE;
    }
}
