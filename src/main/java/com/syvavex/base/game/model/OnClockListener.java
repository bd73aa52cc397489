package com.syvavex.base.game.model;

/**
 * Told by Clock when it stops, when a side's clock is activated and on every one-second tick.
 */
public interface OnClockListener {
    void onClockStoped();

    void onClockActivated(Color activeColor);

    void onClockTick(Color activeColor);
}
