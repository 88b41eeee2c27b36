package com.example.Study.webSocket;

/** A protocol fault on the link. */
public class WebSocketException extends Exception {
	/**
	 * Reaches the connection inside a ProtocolViolation, which ends the link with code 4.
	 */
	public WebSocketException(String message) {
		super(message);
	}
}
