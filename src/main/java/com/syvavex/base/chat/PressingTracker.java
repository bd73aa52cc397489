package com.syvavex.base.chat;

import java.util.LinkedList;

/**
 * Limits how often an action may be done: at most maxPresses presses within periodMs. Until
 * setParams is called there is no limit. A refused press is counted too (so pressing on keeps the
 * action blocked) unless countRefused is false.
 */
public class PressingTracker {

    private int maxPresses;
    private long periodMs;
    private boolean countRefused = true;
    /**
     * Times of counted presses, oldest first.
     */
    private final LinkedList<Long> presses = new LinkedList<>();

    public void setParams(int maxPresses, long periodMs) {
        setParams(maxPresses, periodMs, true);
    }

    public void setParams(int maxPresses, long periodMs, boolean countRefused) {
        this.maxPresses = maxPresses;
        this.periodMs = periodMs;
        this.countRefused = countRefused;
    }

    /** Records a press; returns whether it is allowed. */
    public boolean pressedOk() {
        long now = System.currentTimeMillis();
        // Drops presses at least periodMs old.
        while (!presses.isEmpty() && now - presses.getFirst() >= periodMs) {
            presses.removeFirst();
        }
        // maxPresses 0 or below means no limit. For example, with 3 presses per 10000 ms, a fourth
        // press within the window is refused; when counted, it also keeps the window full longer.
        boolean ok = maxPresses <= 0 || presses.size() < maxPresses;
        if (ok || countRefused) {
            presses.addLast(now);
        }
        return ok;
    }
}
