// Stand-in for the SmartLink helper library (which can't be had here): the LAN search for modules.
package com.example.smartlink_android.helper;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/**
 * Sends a find request over UDP to the LAN's broadcast address; each module answers with its MAC,
 * which is posted to the handler as message -123654 with a Bundle (DEVIEC_MAC) as obj. The socket
 * is kept while finds go on and closed a while after the last one.
 */
public class FindDeviceInfohlk2 {
	static final String FIND = "smartlink:find";
	static final String HERE = "smartlink:here:";
	private static final int IDLE_MS = 3000;

	private DatagramSocket socket;
	private volatile Handler handler;
	private volatile long lastFind;

	public void startFindCommand(Context context, Handler handler) {
		this.handler = handler;
		lastFind = System.currentTimeMillis();
		new Thread(() -> {
			try {
				byte[] req = FIND.getBytes(StandardCharsets.UTF_8);
				socket().send(new DatagramPacket(req, req.length, SmartLinkExportObject.broadcast(),
						Integer.getInteger("smartlink.find.port", 50000)));
			} catch (IOException e) {
				Log.w("FindDevice", "find failed: " + e);
			}
		}, "FindDevice").start();
	}

	private synchronized DatagramSocket socket() throws SocketException {
		if (socket == null) {
			final DatagramSocket s = new DatagramSocket();
			s.setBroadcast(true);
			s.setSoTimeout(500);
			socket = s;
			new Thread(() -> receive(s), "FindDeviceReceive").start();
		}
		return socket;
	}

	private void receive(DatagramSocket s) {
		byte[] buf = new byte[256];
		while (true) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				s.receive(p);
			} catch (SocketTimeoutException e) {
				synchronized (this) {
					if (System.currentTimeMillis() - lastFind > IDLE_MS) {
						s.close();
						socket = null;
						return;
					}
				}
				continue;
			} catch (IOException e) {
				return;
			}
			String answer = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
			if (answer.startsWith(HERE)) {
				Bundle bundle = new Bundle();
				bundle.putString("DEVIEC_MAC", answer.substring(HERE.length()));
				handler.obtainMessage(-123654, bundle).sendToTarget();
			}
		}
	}
}
