/*
 * Fixed English chat phrases with no coded form, so each displayed string is the whole text the
 * constant carries.
 */
package com.syvavex.base.chat;

/** Ready-made chat phrases. */
public enum QuickPhrase implements ChatObject {
    HELLO("Hello!"),
    GOOD_LUCK("Good luck!"),
    NICE_MOVE("Nice move!"),
    THANKS("Thanks!"),
    GOOD_GAME("Good game!"),
    BYE("Bye!");

    private final String displayedString;

    QuickPhrase(String displayedString) {
        this.displayedString = displayedString;
    }

    @Override
    public String getDisplayedString() {
        return displayedString;
    }
}
