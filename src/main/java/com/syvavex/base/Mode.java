package com.syvavex.base;

/**
 * What the client shows: FULL includes tickets, paid tables and tournaments, ONLY_FREE hides
 * every paid feature. Free until a money player logs in.
 */
public enum Mode {
    FULL,
    ONLY_FREE;

    /**
     * The mode every session starts in and returns to before each login.
     */
    private static final Mode DEFAULT_MODE = ONLY_FREE;

    /**
     * Volatile, so a mode set on a network thread is seen at once by the UI thread.
     */
    private static volatile Mode currentMode = DEFAULT_MODE;

    public static Mode getCurrentMode() {
        return currentMode;
    }

    public static void setCurrentMode(Mode mode) {
        currentMode = mode;
    }

    /** Goes back to the default mode; called before each login, which may switch it again. */
    public static void refreshMode() {
        currentMode = DEFAULT_MODE;
    }
}
