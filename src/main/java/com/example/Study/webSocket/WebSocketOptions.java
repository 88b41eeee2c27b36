/*
 * Holds a link's two size limits, 64 KiB each by default; the class offers getters only.
 */
package com.example.Study.webSocket;

/** Buffer sizes of a link. */
public class WebSocketOptions {
	private int mMaxFramePayloadSize = 64 * 1024;
	private int mMaxMessagePayloadSize = 64 * 1024;

	public int getMaxFramePayloadSize() {
		return mMaxFramePayloadSize;
	}

	public int getMaxMessagePayloadSize() {
		return mMaxMessagePayloadSize;
	}
}
