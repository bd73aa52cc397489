/*
 * Holds at most one TCPClient at a time, keyed by an increasing id, and reports whether one has
 * ever been created.
 */
package com.syvavex.base.network;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class TCPClientHolder {

	private static final AtomicInteger nextId = new AtomicInteger();
	private static final HashMap<Integer, TCPClient> clients = new HashMap<>();
	private static final AtomicBoolean initialized = new AtomicBoolean(false);

	public static synchronized TCPClient getTCPClient(final int clientId) {
		return clients.get(clientId);
	}

	// Only the most recently generated client is kept
	@SuppressWarnings("unused")
	public synchronized TCPClient generateTCPClient() {
		// Ids run 0, 1, 2… and earlier clients are dropped, so getTCPClient with an old id then
		// returns null.
		initialized.set(true);
		final int clientId = nextId.getAndAdd(1);
		final TCPClient client = new TCPClient(clientId);
		clients.clear();
		clients.put(clientId, client);
		return client;
	}

	/**
	 * Becomes true on the first generateTCPClient call and is never reset.
	 */
	public static synchronized boolean isInitialized() {
		return initialized.get();
	}
}
