package com.example.Study.udpTest;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.example.Study.BaseVolume;
import com.example.Study.interFace.MessageEntity;
import com.example.Study.interFace.SendPipeListener;

import java.io.IOException;
import java.net.Socket;

/**
 * Sends data to a module over its LAN link.
 */
public class BusinessOperate {

	/** Writes the data on a worker thread; the listener (may be null) hears 0, or -1 with the error, on the main looper. */
	public void sendCommmand(Context context, final String mac, final byte[] data, final SendPipeListener listener) {
		// The link is looked up on the caller's thread; only the write runs on the worker.
		final Socket client = SocketThreadManager.sharedInstance(context).getTCPClient(mac);
		new Thread(() -> {
			// A missing or closed link becomes an error for the listener, not an exception.
			String error = client == null ? "no LAN link to " + mac : null;
			if (client != null) {
				try {
					client.getOutputStream().write(data);
					client.getOutputStream().flush();
				} catch (IOException e) {
					error = e.toString();
				}
			}
			final String err = error;
			// Posted to the main looper, so the listener may touch views.
			if (listener != null)
				new Handler(Looper.getMainLooper()).post(() -> {
					try {
						listener.onSendLocalPipeData(new MessageEntity(BaseVolume.bytesToHexString(data), "", mac),
								err == null ? 0 : -1, err);
					} catch (RemoteException ignored) {
					}
				});
		}, "LanSend").start();
	}
}
