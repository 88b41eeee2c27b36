// Stand-in for the SmartLink helper library (which can't be had here): hears a module's reply after setup.
package com.example.smartlink_android.helper;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/**
 * Listens on the reply port (a setting) for a module that joined the network and posts 666888
 * (obj: the module's MAC) for each reply, until setUdpLife(false).
 */
public class UdpServer implements Runnable {
	static final String DONE = "smartlink:done:";

	private final Handler handler;
	private volatile boolean life = true;
	private volatile boolean running = false;

	public UdpServer(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void run() {
		running = true;
		try (DatagramSocket s = new DatagramSocket(null)) {
			s.setReuseAddress(true);
			s.bind(new InetSocketAddress(Integer.getInteger("smartlink.reply.port", 50002)));
			s.setSoTimeout(300);
			byte[] buf = new byte[256];
			while (life) {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				try {
					s.receive(p);
				} catch (SocketTimeoutException e) {
					continue;
				}
				String reply = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
				if (reply.startsWith(DONE))
					handler.obtainMessage(666888, reply.substring(DONE.length())).sendToTarget();
			}
		} catch (IOException e) {
			Log.w("UdpServer", "listen failed: " + e);
		} finally {
			running = false;
		}
	}

	public void setUdpLife(boolean life) {
		this.life = life;
	}

	/** Whether the server still runs. */
	public boolean getLifeMsg() {
		return running;
	}
}
