// Stand-in for the SmartLink helper library (which can't be had here): sends the Wi-Fi settings to a module.
package com.example.smartlink_android.helper;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * connectWithSSID sends the SSID and password over UDP to the LAN's broadcast address again and
 * again until closeConnection() or its time runs out, then posts -654123 to the handler.
 */
public class SmartLinkExportObject {
	static final String SETUP = "smartlink:setup\n";
	private static final long TIME_MS = 60000;
	private static final long EVERY_MS = 200;

	private AtomicBoolean running = new AtomicBoolean(false);

	public SmartLinkExportObject(Context context) {
	}

	/** The broadcast address, a setting (tests point it at loopback). */
	static InetAddress broadcast() throws UnknownHostException {
		return InetAddress.getByName(System.getProperty("smartlink.broadcast", "255.255.255.255"));
	}

	public synchronized void connectWithSSID(String ssid, String pwd, final Handler handler) {
		closeConnection();
		final AtomicBoolean run = running = new AtomicBoolean(true);
		final byte[] data = (SETUP + ssid + "\n" + pwd).getBytes(StandardCharsets.UTF_8);
		new Thread(() -> {
			long end = System.currentTimeMillis() + TIME_MS;
			try (DatagramSocket s = new DatagramSocket()) {
				s.setBroadcast(true);
				DatagramPacket p = new DatagramPacket(data, data.length, broadcast(),
						Integer.getInteger("smartlink.setup.port", 50001));
				while (run.get() && System.currentTimeMillis() < end) {
					s.send(p);
					Thread.sleep(EVERY_MS);
				}
			} catch (IOException | InterruptedException e) {
				Log.w("SmartLink", "setup send failed: " + e);
			}
			run.set(false);
			handler.sendEmptyMessage(-654123);
		}, "SmartLink").start();
	}

	public synchronized void closeConnection() {
		running.set(false);
	}
}
