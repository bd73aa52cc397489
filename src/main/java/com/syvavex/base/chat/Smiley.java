package com.syvavex.base.chat;

/**
 * Smileys: shown as a glyph, sent to the server in their coded text form.
 */
public enum Smiley implements ChatObject {
    /**
     * Glyphs are written as UTF-16 escapes; the ones above U+FFFF take a surrogate pair.
     */
    SMILE("\u263A", ":)"),
    SAD("\u2639", ":("),
    WINK("\uD83D\uDE09", ";)"),
    LAUGH("\uD83D\uDE00", ":D"),
    TONGUE("\uD83D\uDE1B", ":P"),
    SURPRISE("\uD83D\uDE2E", ":O"),
    COOL("\uD83D\uDE0E", "8)");

    private final String displayedString;
    private final String codedString;

    Smiley(String displayedString, String codedString) {
        this.displayedString = displayedString;
        this.codedString = codedString;
    }

    @Override
    public String getDisplayedString() {
        return displayedString;
    }

    public String getCodedString() {
        return codedString;
    }

    /** Replaces the coded smileys of a received text with their glyphs. */
    public static String decorate(String text) {
        // Null passes through unchanged.
        if (text == null) {
            return null;
        }
        // Each coded form is replaced wherever it occurs, in declaration order.
        for (Smiley s : values()) {
            text = text.replace(s.codedString, s.displayedString);
        }
        return text;
    }
}
