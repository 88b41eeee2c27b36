/*
 * Keeps a framed TCP session with a remote server open for the app and relays what arrives as
 * broadcast intents, while a binder hands account and device requests to HttpUtl. startTcpConnect
 * on the binder sets isStartConnection and calls doConnect, which opens the ChatClient on a worker
 * thread. channelConnected then sends a login frame, and the server's login reply sets the period
 * that runHeartSend uses on mHandler. Incoming bytes are rebuilt into whole frames in
 * onMessageReceived. respondData then either forwards device data tagged with its MAC or lets
 * dataAnalysis act on server commands. Frames in both directions share one layout: a 7-byte head
 * marker, a command byte at index 7, a 2-byte length, two zero bytes, a body from index 12 and one
 * trailing check byte.
 */
package com.example.Study.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.example.Study.BaseVolume;
import com.example.Study.DeviceListActivity;
import com.example.Study.dao.LogInfoDao;
import com.example.Study.data.LogInfoCache;
import com.example.Study.http.HttpUtl;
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
import com.example.Study.interFace.UpdatePwdDeviceListener;
import com.example.Study.netty.ChatClient;
import com.example.Study.udpTest.BusinessOperate;
import com.example.Study.udpTest.SocketThreadManager;
import com.example.Study.webSocket.WebSocket;
import com.example.Study.webSocket.WebSocketConnection;
import com.example.gicisky.HLKStudy.R;

import java.net.SocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.WriteCompletionEvent;
import org.json.JSONObject;

public class GlinkTcpService extends Service
		implements ChatClient.MessageListener {

	/**
	 * Set true by channelConnected and false by exceptionCaught or a lost network; myNetReceiver
	 * reconnects only while it is false.
	 */
	public static boolean IS_CONNECTION = true;
	/**
	 * Filled from mHandler message 3 and cleared by stopTcpConnect. Its hex form from getIMEI is
	 * the body of the login and heartbeat frames, and its length locates the heartbeat byte in the
	 * login reply.
	 */
	public static String strLoginUser = "";
	/**
	 * When true, heartbeat replies (command 2) are broadcast as well as logged; otherwise they are
	 * only logged.
	 */
	public static boolean isHeartShow = false;
	private ChatClient chatClient;
	private BusinessOperate businessOperate;
	private TelephonyManager tm;
	private SocketAddress desIpAddress = null;
	/**
	 * Gate for doConnect: only startTcpConnect sets it and stopTcpConnect clears it, so the
	 * reconnect paths do nothing after a stop.
	 */
	private boolean isStartConnection = false;
	/**
	 * Tracks the connectivity receiver so it is registered at most once and unregistered only if
	 * registered.
	 */
	private boolean isNetReceiverRegistered = false;
	/**
	 * Holds "0" until mHandler message 3 stores the login token; sendMsg and the token-bearing
	 * HTTP calls read it at call time.
	 */
	private String httpAuthtoken = "0";
	private WebSocketConnection wsC;

	/**
	 * WebSocket callbacks that mirror the TCP path: the same login frame on open, the same routing
	 * of hex payloads and the same close broadcast.
	 */
	private WebSocket.ConnectionHandler connectionHandler = new WebSocket.ConnectionHandler() {

		@Override
		public void onOpen() {
			// The login frame built by sendHextOrTextMessage is written through chatClient, like
			// every frame that method builds.
			sendHextOrTextMessage(ReConnection);
		}

		@Override
		public void onTextMessage(String payload, String toMacAdress) {
		}

		@Override
		public void onHexTextMessage(byte[] payload, String toMacAdress) {
			// Same routing as respondData: device payloads carry their MAC, and "MQW" frames are
			// parsed before being broadcast.
			if (!toMacAdress.equalsIgnoreCase("MQW")) {
				String received = BaseVolume.getHexBinString(payload);
				Intent intentB = new Intent("BUNDLE_KEY_RECEIVER_DATA_WAN");
				intentB.putExtra("DATA_CONTENT_RECEIVER", received);
				intentB.putExtra("DATA_MACADRESS_RECEIVER", toMacAdress);
				sendBroadcast(intentB);
			} else {
				dataAnalysis(payload);
				if (payload[7] != 2) {
					String received = BaseVolume.bytesToHexString(payload);
					Intent intentB = new Intent("BUNDLE_KEY_RECEIVER_DATA_WAN");
					intentB.putExtra("DATA_CONTENT_RECEIVER", received);
					intentB.putExtra("DATA_MACADRESS_RECEIVER", toMacAdress);
					sendBroadcast(intentB);
				} else {
					if (isHeartShow) {
						String received = BaseVolume.bytesToHexString(payload);
						Intent intentB = new Intent(
								"BUNDLE_KEY_RECEIVER_DATA_WAN");
						intentB.putExtra("DATA_CONTENT_RECEIVER", received);
						intentB.putExtra("DATA_MACADRESS_RECEIVER", toMacAdress);
						sendBroadcast(intentB);
					}
				}
			}
		}

		@Override
		public void onClose(int code, String reason) {
			Log.e("GlinkTcpService", "Socket关闭！code：" + code + "reason：" + reason);
			StopHeartSend();
			Intent intentB = new Intent("BUNDLE_KEY_ONCLOSED_DATA");
			intentB.putExtra("DATA_ERROR_CODE", code);
			intentB.putExtra("DATA_ERROR_REASON", reason);
			sendBroadcast(intentB);
			isHeart = false;
			// A timeout reason ends handling with no reconnect. ConnectException retries after 30
			// s through mHandler's ReConnection message. Any other reason, null included,
			// reconnects at once.
			if (reason != null && reason.indexOf("java.net.SocketTimeoutException") != -1) {
				return;
			}else{
				if(reason != null && reason.indexOf("java.net.ConnectException") != -1){
					mHandler.sendEmptyMessageDelayed(ReConnection, 30000);
				}else{
					wsC.reconnect();
				}
			}
		}

		@Override
		public void onBinaryMessage(byte[] payload) {
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// Creates the client objects only; no connection is made until startTcpConnect.
		chatClient = new ChatClient();
		tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		businessOperate = new BusinessOperate();
		Log.e("初始化", "GlinkTcpService_onCreate");
	}

	public void doConnect() {
		if (isStartConnection) {
			// chatClient.start connects over the network, which Android does not allow on the main
			// thread, so it runs on its own thread and the caller is not blocked.
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						// Host and port come from the glink.host and glink.port system properties,
						// with fixed defaults when they are unset.
						chatClient.start(System.getProperty("glink.host", "203.0.113.10"), Integer.getInteger("glink.port", 9999), GlinkTcpService.this);
					} catch (Exception e) {
						// The failure toast is posted to mHandler because a Toast needs a Looper
						// thread; mHandler is bound to the main looper the service is created on.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(GlinkTcpService.this, "连接失败！", Toast.LENGTH_SHORT).show();
							}
						});
						e.printStackTrace();
					}
				}
			}).start();
		}
	}

	/**
	 * Sends a hex-string command to one device. A device with a local TCP client gets the raw
	 * bytes through businessOperate. Otherwise the bytes are wrapped in a command 05 frame
	 * addressed by MAC and sent to the server.
	 */
	public void sendHextOrTextData(GDevice gDevice, MessageEntity msg,
			SendPipeListener listener) {
		String mac = msg.getToMacAdress();
		byte[] sendByte = BaseVolume.hexStringToBytes((String) msg.getMsgContent());
		if (SocketThreadManager.sharedInstance(this).getTCPClient(mac) != null) {
			businessOperate.sendCommmand(GlinkTcpService.this, mac, sendByte,
					listener);
		} else {
			String sHeard = BaseVolume.toHexString("gicisky");
			String sLengh = "";
			String sCommend = "05";
			String sYu1 = "00";
			String sYu2 = "00";
			String sEquID = mac;
			String sBody = (String) msg.getMsgContent();

			// The length excludes itself, so +3 adds the two length bytes and the check byte.
			// Example: 6-byte MAC and 2-byte body give 7+1+2+6+2 = 18, +3 = 21, hex "15".
			sLengh = Integer.toHexString(BaseVolume.hexStringToBytes(sHeard,
					sCommend, sYu1, sYu2, sEquID, sBody).length + 3);
			// Left-pads to four hex digits (two bytes): "15" becomes "0015". Lengths of five or
			// more digits are left as they are.
			if (sLengh.length() == 1) {
				sLengh = "000" + sLengh;
			} else {
				if (sLengh.length() == 2) {
					sLengh = "00" + sLengh;
				} else {
					if (sLengh.length() == 3) {
						sLengh = "0" + sLengh;
					}
				}
			}
			// The check value is computed over the complete frame without it, then appended as the
			// last field.
			byte[] bCheck = BaseVolume.hexStringToBytes(sHeard, sCommend, sLengh, sYu1, sYu2, sEquID, sBody);
			String sCheck = BaseVolume.getCheck(bCheck);
			byte[] sBuffer = BaseVolume.hexStringToBytes(sHeard, sCommend, sLengh, sYu1, sYu2, sEquID, sBody,sCheck);
			chatClient.sendMessage(sBuffer);
		}

	}

	@SuppressLint("SimpleDateFormat")
	private void addLogSQL(final String name, final String state) {
		LogInfoDao logInfoDao = new LogInfoDao(GlinkTcpService.this);
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
		String sTime = formatter.format(curDate);
		LogInfoCache logInfoCache = new LogInfoCache(name, state, sTime);
		logInfoDao.insertSingleData(logInfoCache);
		logInfoDao.closeDb();
	}

	public void register(GlinkNetListener listen) throws RemoteException {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = "";

		// With START_STICKY the system may restart the service with a null intent, hence the null
		// check.
		if (intent != null) {
			action = intent.getAction();
		}

		if (action != null && action.equals("UPDATE_URL")) {
			Log.e("重新初始化", "onStartCommand");
		} else {
			Log.e("初始化", "onStartCommand");
		}

		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Each start command reaches here, so the flag keeps the receiver registered only once.
		if (!isNetReceiverRegistered) {
			registerReceiver(myNetReceiver, mFilter);
			isNetReceiverRegistered = true;
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Unregisters before the service ends so the receiver does not outlive it.
		unregisterNetReceiver();
		super.onDestroy();
	}

	private void unregisterNetReceiver() {
		if (isNetReceiverRegistered) {
			unregisterReceiver(myNetReceiver);
			isNetReceiverRegistered = false;
		}
	}

	/**
	 * 111 serves both as mHandler's reconnect message and as the sendType for a login frame.
	 */
	private static final int ReConnection = 111;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ReConnection:
				wsC.reconnect();
				break;
			// 获取消息中心数据
			case 2:
				// Expects a JSONObject whose "result" object holds msgid, title and desc; these
				// are shown as a toast and a notification.
				JSONObject json = (JSONObject) msg.obj;
				Toast.makeText(GlinkTcpService.this, json.toString(),
						Toast.LENGTH_SHORT).show();
				JSONObject jsResult = json.optJSONObject("result");
				String msgId = jsResult.optString("msgid");
				String title = jsResult.optString("title");
				String desc = jsResult.optString("desc");

				showNotification(title, "消息ID:" + msgId + "消息内容：" + desc);
				break;
			case 3:
				// Expects a Bundle with "userName" and "strToken"; later frames and HTTP calls use
				// these values.
				Bundle bundle = (Bundle) msg.obj;
				String strUser = bundle.getString("userName");
				String strToken = bundle.getString("strToken");
				strLoginUser = strUser;
				httpAuthtoken = strToken;
				break;

			case -1:
				// 数据请求异常
				Toast.makeText(GlinkTcpService.this, "数据请求异常！",
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * Builds and sends either the login frame (ReConnection) or the heartbeat frame (222); any
	 * other type sends nothing.
	 */
	private void sendHextOrTextMessage(int sendType) {
		String sHeard = BaseVolume.toHexString("gicisky");
		String sLengh = "";
		String sCommend = "";
		String certNoStr = "FFFFFFFFFFFFFFFF";
		String sYu1 = "00";
		String sYu2 = "00";
		byte sBuffer[];
		String sCheck = "";
		switch (sendType) {
		case ReConnection:
			sCommend = "01";
			String sLogin = "01";
			String sIMEI = getIMEI();
			// Example: user "ab" gives sIMEI "6162", 2 bytes; 7+1+1+2+1+1 = 13, +3 = 16, hex "10",
			// padded "0010".
			sLengh = Integer.toHexString(BaseVolume.hexStringToBytes(sHeard, sCommend, sLogin, sIMEI, sYu1, sYu2).length + 3);
			if (sLengh.length() == 1) {
				sLengh = "000" + sLengh;
			} else {
				if (sLengh.length() == 2) {
					sLengh = "00" + sLengh;
				} else {
					if (sLengh.length() == 3) {
						sLengh = "0" + sLengh;
					}
				}
			}
			// The check is computed over an array that adds certNoStr's eight 0xFF bytes after the
			// body; the sent buffer carries the check value in that position instead.
			byte[] bCheck = BaseVolume.hexStringToBytes(sHeard, sCommend, sLengh, sYu1, sYu2, sLogin, sIMEI, certNoStr);// 登陆帧
			sCheck = BaseVolume.getCheck(bCheck);
			sBuffer = BaseVolume.hexStringToBytes(sHeard, sCommend, sLengh, sYu1, sYu2, sLogin, sIMEI, sCheck);
			Log.e("登录", "登录,发送数据：" + sHeard + sCommend + sLengh + sYu1 + sYu2 + sLogin + sIMEI + sCheck + ";长度：" + sBuffer.length);
			chatClient.sendMessage(sBuffer);
			break;
		case 222:
			sCommend = "02";
			String sBodyHeart = getIMEI();
			// The heartbeat body is the same hex user name; its length follows the same +3 and
			// padding rules as the login frame.
			sLengh = Integer.toHexString(BaseVolume.hexStringToBytes(sHeard, sCommend, sBodyHeart, sYu1, sYu2).length + 3);
			if (sLengh.length() == 1) {
				sLengh = "000" + sLengh;
			} else {
				if (sLengh.length() == 2) {
					sLengh = "00" + sLengh;
				} else {
					if (sLengh.length() == 3) {
						sLengh = "0" + sLengh;
					}
				}
			}
			byte[] bCheck1 = BaseVolume.hexStringToBytes(sHeard, sCommend, sLengh, sYu1, sYu2, sBodyHeart);// 心跳帧
			sCheck = BaseVolume.getCheck(bCheck1);
			sBuffer = BaseVolume.hexStringToBytes(sHeard, sCommend, sLengh, sYu1, sYu2, sBodyHeart, sCheck);
			Log.e("心跳", "心跳,发送数据：" + sHeard + sCommend + sLengh + sYu1 + sYu2 + sBodyHeart + sCheck + ";长度：" + sBuffer.length);
			chatClient.sendMessage(sBuffer);
			break;

		default:
			break;
		}
	}

	/**
	 * Binder handed to bound clients. Frame sends go through sendHextOrTextData; account and
	 * device requests each use a new HttpUtl, most with the current httpAuthtoken.
	 */
	public class ServiceImpl extends IGlinkTcpFacade.Stub {

		@Override
		public void sendMsg(GDevice gDevice, MessageEntity msg,
				SendPipeListener listener) throws RemoteException {
			// Each message is stamped with type 333 and the token current at call time before
			// routing.
			msg.setMsgType(333);
			msg.setAuthtoken(httpAuthtoken);
			sendHextOrTextData(gDevice, msg, listener);
		}

		@Override
		public void onUpdateDevice(String mac, String oldpwd, String newpwd,
				UpdatePwdDeviceListener updatelistener) throws RemoteException {
			HttpUtl httpUtil = new HttpUtl();
			httpUtil.updateDevicePwd(mac, oldpwd, newpwd, httpAuthtoken,
					updatelistener);
		}

		@Override
		public boolean isServiceConnected() throws RemoteException {
			// Reports the WebSocket state when wsC exists, otherwise the ChatClient state.
			if(wsC == null){
				return chatClient.isConnected();
			}else{
				return wsC.isConnected();
			}
		}

		@Override
		public void deviceRelationBind(String macA, String macB,
				boolean isBind, DeviceRelationBindListener listener)
				throws RemoteException {
			HttpUtl httpUtil = new HttpUtl();
			httpUtil.deviceRelationBind(macA, macB, isBind, listener);
		}

		public void closeTcp() throws RemoteException {
			chatClient.closeTcp();
		}

		@Override
		public void registerUser(String user, String pwd,
				RegisterListener registerlistener) throws RemoteException {
			HttpUtl httpUtil = new HttpUtl();
			httpUtil.registerUserInfo(user, pwd, registerlistener);
		}

		@Override
		public void loginUser(final String user, final String pwd,
				LoginListener loginlistener) throws RemoteException {
			HttpUtl httpUtil = new HttpUtl();
			// mHandler goes to the login request so the result can come back as message 3 with the
			// user and token.
			httpUtil.loginUserInfo(user, pwd, loginlistener, mHandler);
		}

		@Override
		public void getBindDeviceList(GetBindDeviceListListener getBindDeviceListener)
				throws RemoteException {
			HttpUtl httpUtil = new HttpUtl();
			httpUtil.getBindDeviceList(httpAuthtoken, getBindDeviceListener);
		}

		@Override
		public void unBindDevice(String deviceMac,
				UnBindDeviceListener unBindDeviceListener)
				throws RemoteException {
			HttpUtl httpUtil = new HttpUtl();
			httpUtil.unBindDevice(deviceMac, httpAuthtoken, unBindDeviceListener);
		}

		@Override
		public void subDevice(String deviceMac,
				SubDeviceListener subDeviceListener) throws RemoteException {
			HttpUtl httpUtil = new HttpUtl();
			httpUtil.setSubDevice(deviceMac, httpAuthtoken, subDeviceListener);
		}

		@Override
		public void queryDeviceState(List<GDevice> deviceList,
				QueryDeviceStateListener onQueryDeviceState)
				throws RemoteException {
			HttpUtl httpUtil = new HttpUtl();
			httpUtil.doQueryDeviceState(GlinkTcpService.this, deviceList, httpAuthtoken, onQueryDeviceState);
		}

		@Override
		public void startTcpConnect() throws RemoteException {
			// The flag must be set before doConnect, which does nothing without it.
			isStartConnection = true;
			doConnect();
		}

		@Override
		public void stopTcpConnect() throws RemoteException {
			// Clears the flag and user first so later exceptions or network changes do not
			// reconnect. It then stops heartbeats, closes the channel and drops the receiver until
			// the next onStartCommand.
			strLoginUser = "";
			isStartConnection = false;
			StopHeartSend();
			chatClient.closeChannel();
			unregisterNetReceiver();
		}
	}

	/**
	 * Returns the service instance itself to in-process callers.
	 */
	public class ServiceBinder extends Binder {

		public GlinkTcpService getService() {
			return GlinkTcpService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceImpl; all instances act on this service's shared fields.
		return new ServiceImpl();
	}

	private Notification baseNF;
	private PendingIntent pd;
	private NotificationManager nm;
	private int Notification_ID_BASE = 110;

	/**
	 * Uses the legacy Notification fields. A tap opens DeviceListActivity, and auto-cancel clears
	 * the notification when tapped.
	 */
	private void showNotification(String sTitle, String sContext) {
		baseNF = new Notification();
		baseNF.tickerText = sContext;
		baseNF.icon = R.drawable.ic_launcher;
		baseNF.defaults |= Notification.DEFAULT_SOUND;// 设置是否使用默认声音
		baseNF.defaults |= Notification.DEFAULT_VIBRATE;// 设置是否使用默认震动, 需添加震动权限
		baseNF.defaults |= Notification.DEFAULT_LIGHTS;// 设置是否使用默认呼吸灯闪烁
		baseNF.flags |= Notification.FLAG_AUTO_CANCEL;
		pd = PendingIntent.getActivity(GlinkTcpService.this, 0, new Intent(GlinkTcpService.this, DeviceListActivity.class), PendingIntent.FLAG_IMMUTABLE);
		nm = (NotificationManager) GlinkTcpService.this.getSystemService(NOTIFICATION_SERVICE);// 使用NotificationManger
		baseNF.setLatestEventInfo(GlinkTcpService.this, sTitle, sContext, pd);
		// The fixed ID 110 makes each new message replace the previous notification.
		nm.notify(Notification_ID_BASE, baseNF);
	}

	/**
	 * True while heartbeats are scheduled after a login reply; cleared on close, on exception and
	 * when a heartbeat send fails.
	 */
	public static boolean isHeart = false;
	Timer timer_close = new Timer();
	/**
	 * oldData holds hex not yet formed into a frame, and lengs holds its declared byte length,
	 * with -2 meaning not read yet. Both persist across reads, so a frame split over several reads
	 * is rebuilt.
	 */
	private String oldData = "";
	private int lengs = -2;

	@Override
	@SuppressLint("DefaultLocale")
	public void onMessageReceived(MessageEvent e) {
		// readBytes drains the buffer into the array, which is converted to hex for the
		// byte-by-byte scan.
		ChannelBuffer acceptBuff = (ChannelBuffer) e.getMessage();
		byte[] test = new byte[acceptBuff.readableBytes()];
		acceptBuff.readBytes(test);
		String received = BaseVolume.bytesToHexString(test);
		desIpAddress = e.getChannel().getRemoteAddress();
		// Reassemble frames split across reads: drop bytes before a frame's head, collect hex until the declared frame length is reached
		for (int i = 0; i < received.length() / 2; i++) {
			oldData += received.substring(i * 2, (i + 1) * 2);
			// Drops leading bytes until oldData starts with the head marker or is still a prefix
			// of it, so a partly received marker is kept. An empty oldData stops the loop, since
			// every string starts with "".
			while (!oldData.startsWith("67696369736b79") && !"67696369736b79".startsWith(oldData)) {
				oldData = oldData.substring(2);
			}
			// Bytes are added one hex pair at a time, so more than 18 chars means 20: the marker,
			// command and both length bytes (hex chars 16–19) are present.
			if (oldData.indexOf("67696369736b79") == 0 && oldData.length() > 18) {
				if (lengs == -2) {
					lengs = Integer.parseInt(oldData.substring(16, 20), 16);
					// A declared length of at most 10 bytes cannot exceed the header already held,
					// so the frame is discarded. Example: "000a" gives 20 <= 20, reset.
					if (lengs * 2 <= oldData.length()) {
						lengs = -2;
						oldData = "";
					}
				} else {
					// Example: a declared 0x0015 (21 bytes) is handled once 42 hex chars are
					// collected. Growth by one pair per step means equality is reached exactly.
					if (oldData.length() == lengs * 2) {
						String goodData = oldData.substring(oldData.indexOf("67696369736b79"));
						byte[] tempBytes = BaseVolume.hexStringToBytes(goodData);
						// Command 4 carries device data: bytes 12–17 are the MAC, and bytes from
						// 18 are the payload.
						if (tempBytes[7] == 4) {
							if (tempBytes.length >= 19 && lengs >= 19) {
								byte[] byteMac = { tempBytes[12], tempBytes[13], tempBytes[14], tempBytes[15], tempBytes[16], tempBytes[17] };
								String mac = BaseVolume.bytesToHexString(byteMac);
								mac = mac.toUpperCase();
								// Takes lengs−19 bytes from index 18, leaving out the check byte.
								// Example: lengs 21 keeps bytes 18–19, and byte 20 is dropped.
								byte[] byteData = BaseVolume.subBytes(tempBytes, 18, lengs - 18 - 1);
								respondData(byteData, mac);
							}
						} else {
							// Any other command is passed whole, tagged "MQW", for dataAnalysis
							// and broadcasting.
							respondData(tempBytes, "MQW");
						}
						// Resets for the next frame; hex after this point in the same read starts
						// a new frame.
						lengs = -2;
						oldData = "";
					}
				}
			}

		}
	}

	@Override
	public void channelConnected() {
		// Marks the connection, logs it, and logs in straight away; the heartbeat waits for the
		// login reply.
		Log.e("GlinkTcpService", "连接创建成功！");
		IS_CONNECTION = true;
		addLogSQL("连接服务器", "连接成功");
		sendHextOrTextMessage(ReConnection);
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
		Log.e("GlinkTcpService", "连接关闭！code：" + (-1) + "reason："
				+ e.toString());
		IS_CONNECTION = false;
		addLogSQL("连接服务器", "连接断开");
		StopHeartSend();
		isHeart = false;
		ctx.getChannel().close();
		Intent intentB = new Intent("BUNDLE_KEY_ONCLOSED_DATA");
		intentB.putExtra("DATA_ERROR_CODE", -1);
		intentB.putExtra("DATA_ERROR_REASON", e.toString());
		sendBroadcast(intentB);
		// Reconnects only when a network is available; doConnect still needs isStartConnection.
		if(checkNetWork(GlinkTcpService.this)){
			doConnect();
		}
		
	}

	@Override
	public void channelDisconnected(ChannelHandlerContext ctx,
			ChannelStateEvent e) {
		Log.e("channelDisconnected", "异常断开：：：" + e.toString());
	}

	@Override
	public void writeComplete(ChannelHandlerContext ctx,
			WriteCompletionEvent e) {
	}

	/**
	 * Sends a heartbeat and reposts itself timer seconds later. Example: timer 30 repeats every 30
	 * 000 ms until StopHeartSend removes it.
	 */
	Runnable runHeartSend = new Runnable() {
		@Override
		public void run() {
			sendHextOrTextMessage(222);
			mHandler.postDelayed(this, timer * 1000);
		}
	};
	private int timer = 0;

	private void StartHeartSend() {
		// The first heartbeat is sent at once; the interval applies from the second.
		mHandler.post(runHeartSend);
	}

	private void StopHeartSend() {
		// Removes every pending heartbeat post, ending the loop.
		mHandler.removeCallbacks(runHeartSend);
	}

	@SuppressLint("DefaultLocale")
	private void dataAnalysis(byte[] data) {
		if (data == null || data.length <= 7) {
			return;
		}
		if (data[7] == 1) {
			// The user name fills the body from index 12, so the heartbeat byte follows it.
			// Example: user "abc" gives 11+3+1 = 15.
			int heartLocation = 11 + strLoginUser.length() + 1;
			if (data.length <= 27 || data.length <= heartLocation) {
				return;
			}
			String received = BaseVolume.bytesToHexString(data);
			Log.e("GlinkTcpService", "收到登录返回：：" + received);

			Intent intent = new Intent("BUNDLE_KEY_ONLOGIN_DATA");
			intent.putExtra("DATA_ERROR_CODE", 0);
			intent.putExtra("DATA_ERROR_REASON", "");
			byte[] bs = { data[12], data[13], data[14], data[15], data[16],
					data[17], data[18], data[19], data[20], data[21], data[22],
					data[23], data[24], data[25], data[26], data[27] };

			// Reads the byte as unsigned: −6 becomes 250 seconds.
			if (data[heartLocation] < 0) {
				timer = data[heartLocation] + 256;
			} else {
				timer = data[heartLocation];
			}

			// A period of 0 leaves heartbeats off; the open broadcast is still sent.
			if (timer > 0) {
				isHeart = true;
				StartHeartSend();
			}

			sendBroadcast(new Intent("BUNDLE_KEY_ONOPEN_DATA"));
		} else if (data[7] == 2) {
			String received = BaseVolume.bytesToHexString(data);
			Log.e("GlinkTcpService", "收到心跳返回：：" + received);
		} else if (data[7] == 3) {
			if (data.length <= 15) {
				return;
			}
			// Bytes 12–15 form the message id; the HTTP request gets mHandler and the token.
			byte[] byteID = { data[12], data[13], data[14], data[15] };
			String id = BaseVolume.bytesToHexString(byteID);
			HttpUtl httpUtil = new HttpUtl();
			httpUtil.getMessageInfo(id, httpAuthtoken, mHandler);
		} else if (data[7] == 6) {
			if (data.length <= 18) {
				return;
			}
			byte[] byteMac = { data[12], data[13], data[14], data[15],
					data[16], data[17] };
			String mac = BaseVolume.bytesToHexString(byteMac);
			mac = mac.toUpperCase();
			// Status is the signed byte, so values from 0x80 arrive negative.
			int status = data[18];
			Log.e("GlinkTcpService", "设备状态改变：：：：" + mac + ":::::" + status);
			Intent intent1 = new Intent("DEVICE_STATUS");
			intent1.putExtra("DEVICE_MAC", mac);
			intent1.putExtra("DEVICE_STATUS", status);
			sendBroadcast(intent1);
		} else if (data[7] == 7) {
			if (data.length <= 18) {
				return;
			}
			byte[] byteMac = { data[12], data[13], data[14], data[15],
					data[16], data[17] };
			String mac = BaseVolume.bytesToHexString(byteMac);
			mac = mac.toUpperCase();
			int status = data[18];
			Intent intent1 = new Intent("DEVICE_STATUS");
			intent1.putExtra("DEVICE_MAC", mac);
			intent1.putExtra("DEVICE_STATUS", status);
			sendBroadcast(intent1);
		}

	}

	/**
	 * Listener for pipe send results. Only non-zero codes act: a target of "onLogin" logs the
	 * login failure, and any other target stops heartbeats and clears isHeart.
	 */
	public SendPipeListener mSendPipeListener = new SendPipeListener() {

		@Override
		public IBinder asBinder() {
			return null;
		}

		@Override
		public void onSendLocalPipeData(MessageEntity msg, int code,
				String error) throws RemoteException {
			if (code != 0) {
				if (msg.getToMacAdress().equalsIgnoreCase("onLogin")) {
					Log.e("连接测试", "发送登录失败！");
					Intent intentLogin = new Intent("BUNDLE_KEY_ONLOGIN_DATA");
					intentLogin.putExtra("DATA_ERROR_CODE", code);
					intentLogin.putExtra("DATA_ERROR_REASON", error);
				} else {
					Log.e("连接测试", "发送心跳失败！");
					Intent intent = new Intent("BUNDLE_KEY_RECEIVER_DATA_WAN");
					intent.putExtra("DATA_CONTENT_RECEIVER", "发送心跳失败："
							+ error);
					intent.putExtra("DATA_MACADRESS_RECEIVER", "12345");
					StopHeartSend();
					isHeart = false;
				}
			}
		}
	};

	/**
	 * Routes one reassembled frame. Device data goes out as a binary string with its MAC. "MQW"
	 * frames are parsed, then broadcast as hex unless they are heartbeat replies.
	 */
	private void respondData(byte[] payload, String toMacAdress) {
		if (!toMacAdress.equalsIgnoreCase("MQW")) {
			String received = BaseVolume.getHexBinString(payload);
			Intent intentB = new Intent("BUNDLE_KEY_RECEIVER_DATA_WAN");
			intentB.putExtra("DATA_CONTENT_RECEIVER", received);
			intentB.putExtra("DATA_MACADRESS_RECEIVER", toMacAdress);
			sendBroadcast(intentB);
		} else {
			dataAnalysis(payload);
			// Index 7 exists because reassembly passes on only frames longer than 10 bytes.
			if (payload[7] != 2) {
				String received = BaseVolume.bytesToHexString(payload);
				Intent intentB = new Intent("BUNDLE_KEY_RECEIVER_DATA_WAN");
				intentB.putExtra("DATA_CONTENT_RECEIVER", received);
				intentB.putExtra("DATA_MACADRESS_RECEIVER", toMacAdress);
				sendBroadcast(intentB);
			} else {
				if (isHeartShow) {
					String received = BaseVolume.bytesToHexString(payload);
					Intent intentB = new Intent("BUNDLE_KEY_RECEIVER_DATA_WAN");
					intentB.putExtra("DATA_CONTENT_RECEIVER", received);
					intentB.putExtra("DATA_MACADRESS_RECEIVER", toMacAdress);
					sendBroadcast(intentB);
				}
			}
		}
	}

	/**
	 * On connectivity changes: with no network it marks the session down and broadcasts close code
	 * 2. When a network returns while disconnected, it calls doConnect.
	 */
	private BroadcastReceiver myNetReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					ConnectivityManager.CONNECTIVITY_ACTION)) {
				ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo netInfo = mConnectivityManager
						.getActiveNetworkInfo();
				if (netInfo == null || !netInfo.isAvailable()) {
					IS_CONNECTION = false;
					Intent intentB = new Intent("BUNDLE_KEY_ONCLOSED_DATA");
					intentB.putExtra("DATA_ERROR_CODE", 2);
					intentB.putExtra("DATA_ERROR_REASON", "Could not connect to WebSocket server");
					sendBroadcast(intentB);
				} else {
					if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
						// WIFI
					} else if (netInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
						// 有线网络
					} else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
						// 移动网络
					}
					Log.e("网络监测", "当前网络已经连接，重新建立连接");
					if (IS_CONNECTION == false) {
						doConnect();
					}
				}
			}
		}
	};

	/**
	 * Joins the unpadded hex of each char: "ab" gives "6162". A char below 0x10 yields one digit.
	 */
	public static String strTo16(String s) {
		String str = "";
		for (int i = 0; i < s.length(); i++) {
			int ch = s.charAt(i);
			String s4 = Integer.toHexString(ch);
			str = str + s4;
		}
		return str;
	}

	/**
	 * Returns the hex of the login user name, not a device identifier; login and heartbeat frames
	 * use it as their body.
	 */
	private String getIMEI() {
		return strTo16(strLoginUser);
	}

	/**
	 * True only if an active network exists and reports itself available.
	 */
	public static boolean checkNetWork(Context context) {
		boolean flag = false;
		ConnectivityManager cwjManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cwjManager.getActiveNetworkInfo() != null) {
			flag = cwjManager.getActiveNetworkInfo().isAvailable();
		}
		return flag;
	}
}
