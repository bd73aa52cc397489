package com.syvavex.base.chat;

/** Something the chat picker inserts into a message: a smiley or a quick phrase. */
public interface ChatObject {
    /**
     * The text put into the message when picked; for a smiley this is the glyph, not its coded
     * form.
     */
    String getDisplayedString();
}
