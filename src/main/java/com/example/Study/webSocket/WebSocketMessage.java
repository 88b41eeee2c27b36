package com.example.Study.webSocket;

import com.example.Study.interFace.MessageEntity;

/**
 * What the reader thread hands to the connection. Every kind that ends the link is a Close.
 */
public class WebSocketMessage {

	public static class ServerHandshake {
		public final boolean mSuccess;

		public ServerHandshake(boolean success) {
			mSuccess = success;
		}
	}

	public static class Close {
		public final int mCode;
		public final String mReason;

		/**
		 * mReason stays null here.
		 */
		public Close(int code) {
			this(code, null);
		}

		public Close(int code, String reason) {
			mCode = code;
			mReason = reason;
		}
	}

	/** The server answered the handshake with an HTTP error status. */
	public static class ServerError extends Close {
		public ServerError(int statusCode, String statusMessage) {
			super(statusCode, statusMessage);
		}
	}

	public static class ConnectionLost extends Close {
		public ConnectionLost() {
			// Code 3; 2 is a failed connect and 4 an error.
			super(3, "Connection lost");
		}
	}

	public static class Error extends Close {
		public final Exception mException;

		public Error(Exception e) {
			// Code 4, with the exception's toString as the reason.
			super(4, e.toString());
			mException = e;
		}
	}

	public static class ProtocolViolation extends Error {
		public ProtocolViolation(WebSocketException e) {
			super(e);
		}
	}

	public static class BinaryMessage {
		public final byte[] mPayload;

		public BinaryMessage(byte[] payload) {
			mPayload = payload;
		}
	}

	/**
	 * A Ping or Pong is also a BinaryMessage; the connection tests for them first so they are
	 * never delivered as data.
	 */
	public static class Ping extends BinaryMessage {
		public Ping(byte[] payload) {
			super(payload);
		}
	}

	public static class Pong extends BinaryMessage {
		public Pong(byte[] payload) {
			super(payload);
		}
	}

	/** Text for a device: the entity's content is a String. */
	public static class TextMessage {
		public final MessageEntity mEntity;
		public final Object mTag;

		public TextMessage(MessageEntity entity, Object tag) {
			mEntity = entity;
			mTag = tag;
		}
	}

	/** Data for a device: the entity's content is a byte[]. */
	public static class HexTextMessage extends TextMessage {
		/**
		 * Every HexTextMessage is also a TextMessage; the connection tells them apart inside one
		 * branch to cast the content.
		 */
		public HexTextMessage(MessageEntity entity, Object tag) {
			super(entity, tag);
		}
	}
}
