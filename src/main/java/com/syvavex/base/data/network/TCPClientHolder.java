/*
 * Creates TCP clients with rising ids and keeps only the newest one in a shared static map, so a
 * lookup by an older id returns null. A flag records that at least one client has been generated.
 */
package com.syvavex.base.data.network;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class TCPClientHolder {
    private final static AtomicInteger nextId = new AtomicInteger();
    private final static HashMap<Integer, TCPClient> clients = new HashMap<Integer, TCPClient>();
    private final static AtomicBoolean initialized = new AtomicBoolean(false);

    public synchronized static TCPClient getTCPClient(final int id) {
        return clients.get(id);
    }

    public synchronized TCPClient generateTCPClient() {
        initialized.set(true);
        final int id = nextId.getAndAdd(1);
        final TCPClient client = new TCPClient(id);
        // Clearing before the put means the map holds at most one client at a time.
        clients.clear();
        clients.put(id, client);
        return client;
    }

    public synchronized static boolean isInitialized() {
        return initialized.get();
    }
}
