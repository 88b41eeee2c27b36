/*
 * Sets up one test's cloud side. It starts a CloudServer on loopback and passes its ports to the
 * app through system properties, clears the GlinkAgent singleton, creates GlinkTcpService and
 * registers it for the app's bindService, and records five broadcast actions. host() stops there;
 * start() also initialises the agent and waits for INIT_SERVER_RESULT, and login() then brings a
 * user online. Broadcasts and posted callbacks are delivered only while the main looper is idled,
 * which await() does. stop() ends the TCP link and the server.
 */
package com.example.Study;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.example.Study.service.GlinkAgent;
import com.example.Study.service.GlinkTcpService;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import cloud.CloudServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: the stand-in cloud server on loopback, GlinkTcpService bound to the Robolectric
 * app as the host would, GlinkAgent initialised, and every broadcast the app sends recorded.
 */
public class CloudLink {
	/**
	 * Its actual ports are read back through tcpPort() and httpPort() after start().
	 */
	public final CloudServer server = new CloudServer(0, 0);
	public final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Copy-on-write, so the scan in last() iterates over a snapshot and never fails while the
	 * receiver appends.
	 */
	public final List<Intent> broadcasts = new CopyOnWriteArrayList<Intent>();
	public GlinkTcpService service;

	/** The host only: the server and the service's binding; the app's start initialises the agent. */
	public static CloudLink host() {
		return new CloudLink();
	}

	public static CloudLink start() {
		CloudLink link = new CloudLink();
		GlinkAgent.init(link.app);
		GlinkAgent.getInstance().addXlinkListener(BaseApplication.getInstance());
		await(() -> link.has("INIT_SERVER_RESULT"));
		return link;
	}

	private CloudLink() {
		server.start();
		// These properties are set before the service is created later in this constructor and
		// before start() initialises the agent.
		System.setProperty("glink.host", "127.0.0.1");
		System.setProperty("glink.port", "" + server.tcpPort());
		System.setProperty("glink.http.port", "" + server.httpPort());
		try {
			// Nulling the static instance means each link begins with no agent carried over from
			// an earlier test in the same process.
			Field field = GlinkAgent.class.getDeclaredField("instance");
			field.setAccessible(true);
			field.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		// The static login name is emptied here, and login() sets it again.
		GlinkTcpService.strLoginUser = "";
		// create() is followed by one startCommand (flags 0, startId 1), so the service is started
		// as well as created.
		service = Robolectric.buildService(GlinkTcpService.class).create().startCommand(0, 1).get();
		// From here on, Robolectric answers any bindService for GlinkTcpService with this
		// instance's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GlinkTcpService.class),
				service.onBind(null));
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "INIT_SERVER_RESULT", "SOCKET_ON_CONNECTED", "SOCKET_ON_COLSED",
				"BROADCAST_RECVPIPE_STRING_WAN", "DEVICE_STATUS" }) {
			filter.addAction(action);
		}
		// Only the five actions above are recorded, and RECEIVER_NOT_EXPORTED limits the receiver
		// to broadcasts from inside the app.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
	}

	/** Registers and logs the user in over HTTP, then brings the TCP link up. */
	public CloudLink login(String user) {
		Listeners registered = new Listeners();
		GlinkAgent.getInstance().registerUser(user, "888888", registered);
		// The registration code is awaited but not checked, so a user who already exists does not
		// stop the test; only the login must return 1.
		registered.awaitCode();
		Listeners login = new Listeners();
		GlinkAgent.getInstance().loginUser(user, "888888", login);
		assertEquals(1, login.awaitCode());
		GlinkTcpService.strLoginUser = user;
		GlinkAgent.getInstance().startTcpConnect();
		await(() -> has("SOCKET_ON_CONNECTED"));
		return this;
	}

	public boolean has(String action) {
		return last(action) != null;
	}

	/**
	 * Scans the whole list and keeps the latest match, so a repeated action returns its newest
	 * intent; it returns null when none was seen.
	 */
	public Intent last(String action) {
		Intent found = null;
		for (Intent intent : broadcasts) {
			if (intent.getAction().equals(action)) {
				found = intent;
			}
		}
		return found;
	}

	/** Runs the main looper until the condition holds; fails after ten seconds. */
	public static void await(BooleanSupplier condition) {
		// Each round idles the looper before checking, so even a condition that is already true
		// needs one idle. One last check after the deadline gives the failure its message.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				// The 10 ms pause lets socket and server threads make progress between idles.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	public void stop() {
		GlinkAgent.getInstance().stopTcpConnect();
		server.stop();
	}
}
