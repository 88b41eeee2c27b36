package com.example.Study.webSocket;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.example.Study.interFace.MessageEntity;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

/**
 * A TCP link read by a WebSocketReader; its events reach the ConnectionHandler on the main looper.
 */
public class WebSocketConnection implements WebSocket {
	private String mHost;
	private int mPort;
	private ConnectionHandler mHandler;
	private WebSocketOptions mOptions;
	private SocketChannel mChannel;
	/** Hears the current link's reader only: a new one per link, so a closed link's reader is not heard. */
	private volatile Master mMaster;

	/**
	 * Keeps the address, handler and options for every later reconnect, then opens the first link.
	 */
	public void connect(String host, int port, ConnectionHandler handler, WebSocketOptions options) {
		mHost = host;
		mPort = port;
		mHandler = handler;
		mOptions = options;
		reconnect();
	}

	@Override
	public synchronized boolean isConnected() {
		return mChannel != null && mChannel.isConnected();
	}

	/** Drops the current link, if any, and opens a new one to the same address. */
	@Override
	public synchronized void reconnect() {
		// Clearing mMaster first silences the old link's reader and any connect thread still
		// running.
		close();
		final Master master = mMaster = new Master();
		new Thread(() -> {
			try {
				// The blocking connect runs on its own thread, so reconnect holds the lock only
				// briefly.
				SocketChannel channel = SocketChannel.open(new InetSocketAddress(mHost, mPort));
				synchronized (WebSocketConnection.this) {
					// A reconnect or close during the connect replaced mMaster; this channel is
					// dropped unreported.
					if (master != mMaster) {
						channel.close();
						return;
					}
					mChannel = channel;
				}
				new WebSocketReader(master, channel, mOptions, "WebSocketReader").start();
				// Posted runnables bypass handleMessage, so the check on mMaster is repeated here.
				master.post(() -> {
					if (master == mMaster)
						mHandler.onOpen();
				});
			} catch (IOException e) {
				// A failed connect reports as Close code 2; handleMessage drops it if the link was
				// replaced meanwhile.
				master.sendMessage(master.obtainMessage(0, new WebSocketMessage.Close(2, e.toString())));
			}
		}, "WebSocketConnect").start();
	}

	private synchronized void close() {
		mMaster = null;
		if (mChannel != null) {
			try {
				mChannel.close();
			} catch (IOException ignored) {
			}
			mChannel = null;
		}
	}

	private class Master extends Handler {
		Master() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			// Messages from a replaced link's reader end here.
			if (this != mMaster)
				return;
			Object m = msg.obj;
			if (m instanceof WebSocketMessage.TextMessage) {
				MessageEntity e = ((WebSocketMessage.TextMessage) m).mEntity;
				if (m instanceof WebSocketMessage.HexTextMessage)
					mHandler.onHexTextMessage((byte[]) e.getMsgContent(), e.getToMacAdress());
				else
					mHandler.onTextMessage((String) e.getMsgContent(), e.getToMacAdress());
			} else if (m instanceof WebSocketMessage.Ping || m instanceof WebSocketMessage.Pong) {
				// nothing to answer on this link
			} else if (m instanceof WebSocketMessage.BinaryMessage) {
				mHandler.onBinaryMessage(((WebSocketMessage.BinaryMessage) m).mPayload);
			} else if (m instanceof WebSocketMessage.Close) {
				// close runs before onClose, so a reconnect made from onClose is not undone by it.
				close();
				mHandler.onClose(((WebSocketMessage.Close) m).mCode, ((WebSocketMessage.Close) m).mReason);
			}
		}
	}
}
