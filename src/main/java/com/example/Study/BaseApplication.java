package com.example.Study;

import android.app.Application;
import android.content.Intent;

import com.example.Study.interFace.GlinkNetListener;

/**
 * The application: hears the cloud link through GlinkAgent and tells the screens with the
 * broadcasts they listen for.
 */
public class BaseApplication extends Application implements GlinkNetListener {

	/**
	 * Set in onCreate; null before that.
	 */
	private static BaseApplication instance;

	public static BaseApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	@Override
	public void onStart() {
		// Receivers match these action names exactly, including the spelling "SOCKET_ON_COLSED".
		sendBroadcast(new Intent("SOCKET_ON_CONNECTED"));
	}

	@Override
	public void onClose(int code, String reason) {
		sendBroadcast(new Intent("SOCKET_ON_COLSED").putExtra("msgStr", reason));
	}

	@Override
	public void onRecvPipeData(String mac, String data) {
		// The receivers read the payload from "result_data" and the sender from "result_mac".
		sendBroadcast(new Intent("BROADCAST_RECVPIPE_STRING_WAN").putExtra("result_data", data)
				.putExtra("result_mac", mac));
	}
}
