package com.syvavex.base.listeners;

import com.syvavex.base.data.network.TCPClient;
import com.syvavex.base.domain.helpers.SendMessageHelper;
import com.syvavex.base.model.InviteType;

/**
 * TCP client action provider interface
 */
public interface TCPClientActionProvider {
    /**
     * Sends lag mode(together with other lag info)
     */
    void sendLagMode(TCPClient.LagMode mode, int lag, int latency, long kb);
    /**
     * Sends keep alive packet
     */
    void sendAlive(byte type);

    /**
     * Sends join table message to server
     */
    void sendJoinTable(int id, SendMessageHelper.JoinMode playerType);
    /**
     * Sends invite message
     */

    void sendInvite(int tid, int archRef, InviteType type);
}
