package com.example.Study.webSocket;

/**
 * A link that carries the server's frames; the connection reports to its ConnectionHandler on the main looper.
 */
public interface WebSocket {

	boolean isConnected();

	void reconnect();

	interface ConnectionHandler {
		void onOpen();

		void onTextMessage(String payload, String toMacAdress);

		/** A whole frame: from a module (toMacAdress its MAC, payload its data) or from the server ("MQW"). */
		void onHexTextMessage(byte[] payload, String toMacAdress);

		/**
		 * code is the Close's mCode: 2 for a failed connect, 3 for a lost link, 4 for an error, or
		 * an HTTP status from ServerError.
		 */
		void onClose(int code, String reason);

		void onBinaryMessage(byte[] payload);
	}
}
