/*
 * Client for the cloud server's JSON-over-HTTP API. Each public call builds a JSON body and hands
 * it to post. post sends it from a new thread and parses the reply. It then runs a callback on the
 * main looper that turns the reply into listener arguments or handler messages. Any failure along
 * the way leaves the reply null. code and msg then answer with code 2 and a fixed network-error
 * text, and the other fields fall back to empty or default values.
 */
package com.example.Study.http;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.example.Study.interFace.AddDeviceServerListener;
import com.example.Study.interFace.DeviceRelationBindListener;
import com.example.Study.interFace.GDevice;
import com.example.Study.interFace.GetBindDeviceListListener;
import com.example.Study.interFace.LoginListener;
import com.example.Study.interFace.QueryDeviceStateListener;
import com.example.Study.interFace.RegisterListener;
import com.example.Study.interFace.SubDeviceListener;
import com.example.Study.interFace.UnBindDeviceListener;
import com.example.Study.interFace.UpdatePwdDeviceListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The cloud server's HTTP API: each call posts JSON on a worker thread and answers its listener on
 * the main looper. A failed request answers as the server's failure code would.
 */
public class HttpUtl {

	/**
	 * Posting through this handler is what puts every listener call on the UI thread.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	private interface Answer {
		/** json is null when the request failed. */
		void onAnswer(JSONObject json) throws Exception;
	}

	/**
	 * The host and port can be overridden with the glink.host and glink.http.port system
	 * properties; otherwise the defaults are used.
	 */
	private static String baseUrl() {
		return "http://" + System.getProperty("glink.host", "203.0.113.10") + ":"
				+ System.getProperty("glink.http.port", "8080");
	}

	private void post(final String path, final JSONObject body, final Answer answer) {
		// Every request gets its own thread, so there is no queue or limit, and replies can arrive
		// in any order.
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject json = null;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl() + path).openConnection();
					// Connecting and each read wait at most 10 seconds; a timeout throws and ends
					// as a null reply.
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					conn.setDoOutput(true);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
					OutputStream out = conn.getOutputStream();
					out.write(body.toString().getBytes("UTF-8"));
					out.close();
					// For an HTTP error status, getInputStream throws, so 4xx and 5xx replies also
					// reach the callback as null.
					InputStream in = conn.getInputStream();
					ByteArrayOutputStream buf = new ByteArrayOutputStream();
					byte[] b = new byte[4096];
					// read returns -1 at end of stream, which ends the loop; everything read is
					// kept in the buffer.
					for (int n; (n = in.read(b)) > 0;) {
						buf.write(b, 0, n);
					}
					in.close();
					// A body that is not a JSON object also throws here and leaves json null.
					json = new JSONObject(buf.toString("UTF-8"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				final JSONObject result = json;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
							// The answer runs even when json is null, so every listener is called
							// exactly once per request.
							answer.onAnswer(result);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Arguments alternate between key and value: json("user", "a", "pwd", "b") gives
	 * {"user":"a","pwd":"b"}.
	 */
	private static JSONObject json(Object... keysAndValues) {
		JSONObject json = new JSONObject();
		try {
			for (int i = 0; i < keysAndValues.length; i += 2) {
				json.put((String) keysAndValues[i], keysAndValues[i + 1]);
			}
		} catch (Exception e) {
			// A JSONException from put is rethrown unchecked, on the caller's thread, before any
			// request is sent.
			throw new IllegalArgumentException(e);
		}
		return json;
	}

	private static int code(JSONObject json) {
		// A null reply or a reply without "code" both give 2; {"code":1} gives 1.
		return json == null ? 2 : json.optInt("code", 2);
	}

	private static String msg(JSONObject json) {
		// A null reply gives a fixed network-error text; a reply without "msg" gives an empty
		// string.
		return json == null ? "网络异常" : json.optString("msg", "");
	}

	public void registerUserInfo(String user, String pwd, final RegisterListener listener) {
		post("/user/register", json("user", user, "pwd", pwd), new Answer() {
			public void onAnswer(JSONObject json) throws Exception {
				listener.onRegisterUser(null, code(json), msg(json));
			}
		});
	}

	/** A login's token goes to the service's handler as message 3. */
	public void loginUserInfo(final String user, String pwd, final LoginListener listener, final Handler handler) {
		post("/user/login", json("user", user, "pwd", pwd), new Answer() {
			public void onAnswer(JSONObject json) throws Exception {
				// Only code 1 counts as success, and json is known to be non-null there because a
				// null reply gives 2.
				if (code(json) == 1) {
					Bundle bundle = new Bundle();
					bundle.putString("userName", user);
					bundle.putString("strToken", json.optString("token"));
					// The handler gets message 3 before the listener is called, carrying a Bundle
					// with userName and strToken; the token is empty if the reply has none.
					Message.obtain(handler, 3, bundle).sendToTarget();
				}
				listener.onLoginUser(null, code(json), msg(json));
			}
		});
	}

	public void getBindDeviceList(String token, final GetBindDeviceListListener listener) {
		post("/device/list", json("token", token), new Answer() {
			public void onAnswer(JSONObject json) throws Exception {
				List<GDevice> list = new ArrayList<GDevice>();
				// A null reply or a missing "devices" array produces an empty list rather than
				// null.
				JSONArray devices = json == null ? null : json.optJSONArray("devices");
				for (int i = 0; devices != null && i < devices.length(); i++) {
					GDevice device = new GDevice();
					// Only the MAC and password of each entry are copied; missing fields become
					// empty strings.
					device.setMacAdress(devices.getJSONObject(i).optString("mac"));
					device.setDevicePswd(devices.getJSONObject(i).optString("pwd"));
					list.add(device);
				}
				listener.onGetBindDeviceList(list, code(json));
			}
		});
	}

	public void unBindDevice(final String mac, String token, final UnBindDeviceListener listener) {
		post("/device/unbind", json("token", token, "mac", mac), new Answer() {
			public void onAnswer(JSONObject json) throws Exception {
				// The MAC is echoed back from the call, not from the reply, so the listener can
				// tell concurrent unbinds apart.
				listener.onUnBindDevice(mac, code(json));
			}
		});
	}

	public void setSubDevice(final String mac, String token, final SubDeviceListener listener) {
		post("/device/subscribe", json("token", token, "mac", mac), new Answer() {
			public void onAnswer(JSONObject json) throws Exception {
				// The error value is -1 when the request failed, and 0 when the reply has no
				// "error" field.
				listener.onSubDevice(mac, code(json), json == null ? -1 : json.optInt("error", 0));
			}
		});
	}

	/** Sets each device's status and password from the answer; code -2 when the request failed. */
	public void doQueryDeviceState(Context context, final List<GDevice> deviceList, String token,
			final QueryDeviceStateListener listener) {
		// The request body is built on the caller's thread from the list as it is at call time.
		JSONArray devices = new JSONArray();
		for (GDevice device : deviceList) {
			devices.put(json("mac", device.getMacAdress(), "pwd", device.getDevicePswd()));
		}
		post("/device/state", json("token", token, "devices", devices), new Answer() {
			public void onAnswer(JSONObject json) throws Exception {
				// Anything but code 1 answers -2, including a failed request, and leaves every
				// device unchanged.
				if (code(json) != 1) {
					listener.onQueryDeviceState(deviceList, -2);
					return;
				}
				// Throws if a success reply has no "devices" array; the catch in post then
				// swallows it and the listener is not called.
				JSONArray states = json.getJSONArray("devices");
				for (int i = 0; i < states.length(); i++) {
					JSONObject state = states.getJSONObject(i);
					for (GDevice device : deviceList) {
						// Matched by MAC ignoring case; a state entry updates every device with
						// that MAC, and devices with no entry keep their values.
						if (device.getMacAdress().equalsIgnoreCase(state.optString("mac"))) {
							// A missing status becomes -2; a missing password becomes an empty
							// string and overwrites the old one.
							device.setDeviceStatus(state.optInt("status", -2));
							device.setDevicePswd(state.optString("pwd"));
						}
					}
				}
				// The same list object, now changed in place, is passed back with code 1.
				listener.onQueryDeviceState(deviceList, 1);
			}
		});
	}

	/** Answers code 1 on success, -2 on a failure answer or a failed request. */
	public void deviceRelationBind(String macA, String macB, boolean isBind, final DeviceRelationBindListener listener) {
		// isBind goes out as a JSON boolean, so the same endpoint both binds and unbinds the pair.
		post("/device/relation", json("macA", macA, "macB", macB, "bind", isBind), new Answer() {
			public void onAnswer(JSONObject json) throws Exception {
				// Any code other than 1 becomes -2, so 2 from a failed request is reported as -2
				// here.
				listener.onDeviceRelationBind(code(json) == 1 ? 1 : -2, msg(json));
			}
		});
	}

	public void addDeviceToServer(final String mac, final AddDeviceServerListener listener) {
		post("/device/add", json("mac", mac), new Answer() {
			public void onAnswer(JSONObject json) throws Exception {
				listener.onAddDevice(mac, code(json), msg(json));
			}
		});
	}

	public void updateDevicePwd(final String mac, String oldpwd, String newpwd, String token,
			final UpdatePwdDeviceListener listener) {
		// Sends both the old and the new password with the token; the listener gets the server's
		// code and message.
		post("/device/password", json("token", token, "mac", mac, "oldpwd", oldpwd, "newpwd", newpwd), new Answer() {
			public void onAnswer(JSONObject json) throws Exception {
				listener.onUpdatePwdDevice(mac, code(json), msg(json));
			}
		});
	}

	/** The message goes to the handler as message 2 with the server's JSON, or -1 on failure. */
	public void getMessageInfo(String msgId, String token, final Handler handler) {
		post("/message/info", json("token", token, "msgid", msgId), new Answer() {
			public void onAnswer(JSONObject json) throws Exception {
				if (code(json) == 1) {
					// Success sends the whole reply as message 2; any other outcome, including a
					// failed request, sends message -1 with no object.
					Message.obtain(handler, 2, json).sendToTarget();
				} else {
					Message.obtain(handler, -1).sendToTarget();
				}
			}
		});
	}
}
