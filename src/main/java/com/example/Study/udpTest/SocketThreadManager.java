package com.example.Study.udpTest;

import android.content.Context;

import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * The TCP links to modules on the LAN, by MAC (upper case).
 */
public class SocketThreadManager {
	private static SocketThreadManager sInstance;
	/**
	 * Lookups upper-case the MAC, so keys must be stored upper-case to be found.
	 */
	private final Map<String, Socket> mClients = new HashMap<String, Socket>();

	/**
	 * Synchronized so threads racing on first use share one instance; context is not used.
	 */
	public static synchronized SocketThreadManager sharedInstance(Context context) {
		if (sInstance == null)
			sInstance = new SocketThreadManager();
		return sInstance;
	}

	/** The open link to that module, or null. */
	public synchronized Socket getTCPClient(String mac) {
		Socket client = mClients.get(mac.toUpperCase());
		return client != null && !client.isClosed() ? client : null;
	}
}
