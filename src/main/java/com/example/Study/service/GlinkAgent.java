/*
 * Gives the screens one shared way to the cloud link. init starts and binds GlinkTcpService,
 * stores its facade and broadcasts INIT_SERVER_RESULT once bound. The forwarding methods need that
 * facade, so they must wait for that broadcast. Link events travel the other way as broadcasts
 * from the service, which linkReceiver hands to every listener added through addXlinkListener.
 */
package com.example.Study.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import com.example.Study.interFace.DeviceRelationBindListener;
import com.example.Study.interFace.GDevice;
import com.example.Study.interFace.GetBindDeviceListListener;
import com.example.Study.interFace.GlinkNetListener;
import com.example.Study.interFace.IGlinkTcpFacade;
import com.example.Study.interFace.LoginListener;
import com.example.Study.interFace.MessageEntity;
import com.example.Study.interFace.QueryDeviceStateListener;
import com.example.Study.interFace.RegisterListener;
import com.example.Study.interFace.SendPipeListener;
import com.example.Study.interFace.SubDeviceListener;
import com.example.Study.interFace.UnBindDeviceListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The screens' way to the cloud link: starts and binds GlinkTcpService, forwards each call to
 * it, and hands the service's link broadcasts on to its listeners.
 */
public class GlinkAgent {

	/**
	 * Created lazily by getInstance without locking, so it is meant to be reached from one thread.
	 */
	private static GlinkAgent instance;
	private Context context;
	/**
	 * Null until onServiceConnected and again after onServiceDisconnected; the forwarding methods
	 * call it without a check.
	 */
	private IGlinkTcpFacade facade;
	private final List<GlinkNetListener> listeners = new ArrayList<GlinkNetListener>();

	public static GlinkAgent getInstance() {
		if (instance == null) {
			instance = new GlinkAgent();
		}
		return instance;
	}

	/** Starts and binds the service; INIT_SERVER_RESULT is broadcast once it is bound. */
	public static void init(Context context) {
		final Context app = context.getApplicationContext();
		// The receiver is registered only on the first init, but each init call starts and binds
		// the service again with a new connection.
		if (getInstance().context == null) {
			getInstance().context = app;
			IntentFilter filter = new IntentFilter();
			filter.addAction("BUNDLE_KEY_ONOPEN_DATA");
			filter.addAction("BUNDLE_KEY_ONCLOSED_DATA");
			filter.addAction("BUNDLE_KEY_RECEIVER_DATA_WAN");
			// From API 33 the flag keeps broadcasts from other apps out of this receiver.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				app.registerReceiver(getInstance().linkReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				app.registerReceiver(getInstance().linkReceiver, filter);
			}
		}
		Intent intent = new Intent(app, GlinkTcpService.class);
		app.startService(intent);
		app.bindService(intent, new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// asInterface hands back the service object itself because the service lives in
				// this process.
				getInstance().facade = IGlinkTcpFacade.Stub.asInterface(service);
				app.sendBroadcast(new Intent("INIT_SERVER_RESULT"));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				getInstance().facade = null;
			}
		}, Context.BIND_AUTO_CREATE);
	}

	public void addXlinkListener(GlinkNetListener listener) {
		// Adding the same listener twice has no effect, so it is never told an event twice.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	private final BroadcastReceiver linkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Walks a copy, so a listener that adds another during a callback does not break the
			// loop.
			for (GlinkNetListener listener : new ArrayList<GlinkNetListener>(listeners)) {
				if (intent.getAction().equals("BUNDLE_KEY_ONOPEN_DATA")) {
					listener.onStart();
				} else if (intent.getAction().equals("BUNDLE_KEY_ONCLOSED_DATA")) {
					// The code is -1 when the broadcast carries no error code.
					listener.onClose(intent.getIntExtra("DATA_ERROR_CODE", -1), intent.getStringExtra("DATA_ERROR_REASON"));
				} else {
					// The filter admits only three actions, so anything else here is data received
					// from a device.
					listener.onRecvPipeData(intent.getStringExtra("DATA_MACADRESS_RECEIVER"),
							intent.getStringExtra("DATA_CONTENT_RECEIVER"));
				}
			}
		}
	};

	public void registerUser(String user, String pwd, RegisterListener listener) {
		try {
			// A RemoteException is only printed; the listener then hears nothing.
			facade.registerUser(user, pwd, listener);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void loginUser(String user, String pwd, LoginListener listener) {
		try {
			facade.loginUser(user, pwd, listener);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void startTcpConnect() {
		try {
			facade.startTcpConnect();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void stopTcpConnect() {
		try {
			facade.stopTcpConnect();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void getBindDeviceList(GetBindDeviceListListener listener) {
		try {
			facade.getBindDeviceList(listener);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void queryDeviceState(List<GDevice> deviceList, QueryDeviceStateListener listener) {
		try {
			facade.queryDeviceState(deviceList, listener);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void gotoSubDevice(String mac, SubDeviceListener listener) {
		try {
			// Maps to the facade's subDevice.
			facade.subDevice(mac, listener);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void unBindDevice(String mac, UnBindDeviceListener listener) {
		try {
			facade.unBindDevice(mac, listener);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void sendPipeData(GDevice device, MessageEntity msg, SendPipeListener listener) {
		try {
			// Maps to the facade's sendMsg.
			facade.sendMsg(device, msg, listener);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void deviceRelationBind(String macA, String macB, boolean isBind, DeviceRelationBindListener listener) {
		try {
			facade.deviceRelationBind(macA, macB, isBind, listener);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
}
