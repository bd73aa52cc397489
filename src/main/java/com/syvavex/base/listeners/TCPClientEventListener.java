package com.syvavex.base.listeners;

/** Events of the TCP client for the screens waiting on it. */
public interface TCPClientEventListener {
    /** A pending join or accept is done, so its progress dialog may close. */
    void canCloseProgressDialog();
}
