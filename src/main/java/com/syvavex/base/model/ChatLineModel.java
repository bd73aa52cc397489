package com.syvavex.base.model;

/** One chat line: who sent it to whom, the sender's name and the text, each with its colour. */
public class ChatLineModel {
    private final int senderPid;
    private final int recieverPid;
    private final String name;
    private final int nameColor;
    private final String text;
    private final int textColor;

    /**
     * All fields are final and set only here, so a line never changes and message lists can be
     * copied shallowly.
     */
    public ChatLineModel(int senderPid, int recieverPid, String name, int nameColor, String text, int textColor) {
        this.senderPid = senderPid;
        this.recieverPid = recieverPid;
        this.name = name;
        this.nameColor = nameColor;
        this.text = text;
        this.textColor = textColor;
    }

    public int getSenderPid() {
        return senderPid;
    }

    public int getRecieverPid() {
        return recieverPid;
    }

    /** The sender's name; null for a line without a sender. */
    public String getName() {
        return name;
    }

    public int getNameColor() {
        return nameColor;
    }

    public String getText() {
        return text;
    }

    public int getTextColor() {
        return textColor;
    }
}
