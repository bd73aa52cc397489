package com.syvavex.base.model;

import java.util.List;

/**
 * What a chat screen shows: its players and messages, each with a version that grows on every
 * change, its title and the table it belongs to.
 */
public interface ChatDataSource {
    /**
     * Grows on every change to getPlayersList.
     */
    int getPlayersListVersion();

    List<Player> getPlayersList();

    /**
     * Grows on every change to getMessages.
     */
    int getMessagesListVersion();

    List<ChatLineModel> getMessages();

    String getChatTitle();

    /** The table of this chat, or -1 for the lobby chat. */
    int getChatTableId();
}
