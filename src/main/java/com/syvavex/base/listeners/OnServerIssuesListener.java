package com.syvavex.base.listeners;

import com.syvavex.base.domain.managers.ConnectManager;

/** What the TCP client reports about its connection to the game server. */
public interface OnServerIssuesListener {
    void onErrorOccurred(ConnectManager.NetworkError error);

    void onConnectionEstablished();

    void onConnectionLost();

    void showClientMessage(String title, String message);
}
