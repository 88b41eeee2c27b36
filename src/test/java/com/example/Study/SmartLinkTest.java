/*
 * Tests the Wi-Fi setup screen and the LAN module search, both over UDP on loopback. Before each
 * test ports() sets the broadcast address and three port properties, each taken from a socket the
 * system just opened. LanModules started with MACs answer searches and record the setup messages
 * they receive. waitFor() polls a condition every 20 ms for up to five seconds while running the
 * main looper, because replies from socket threads reach the screen as messages on that looper.
 */
package com.example.Study;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import cloud.LanModules;
import com.example.Study.view.AreaAddWindowHint;
import com.example.Study.view.LoadingDialog;
import com.example.gicisky.HLKStudy.R;
import com.example.smartlink_android.helper.FindDeviceInfohlk2;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class SmartLinkTest {
	private LanModules modules;

	@Before
	public void ports() throws Exception {
		System.setProperty("smartlink.broadcast", "127.0.0.1");
		// Each socket is closed before the next opens, so each name gets whatever free port the
		// system hands out at that moment.
		for (String name : new String[] { "smartlink.find.port", "smartlink.setup.port", "smartlink.reply.port" })
			try (DatagramSocket s = new DatagramSocket()) {
				System.setProperty(name, String.valueOf(s.getLocalPort()));
			}
	}

	@After
	public void stopModules() {
		if (modules != null)
			modules.stop();
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// The deadline is checked only while the condition is still false, and the looper is idled
		// every turn so messages posted from other threads reach their handlers.
		for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void setupSendsSsidAndPasswordAndEndsOnReplyStopOrBack() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The WifiManager shadow reports SSID "HomeNet", which the screen must show.
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("HomeNet");
		shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
		ActivityController<SmartLinkActivity> controller = Robolectric.buildActivity(SmartLinkActivity.class).setup();
		SmartLinkActivity a = controller.get();
		assertEquals("HomeNet", ((TextView) a.findViewById(R.id.tvSSID)).getText().toString());
		((EditText) a.findViewById(R.id.edPwd)).setText("secret88");
		TextView config = a.findViewById(R.id.tvConfig), stop = a.findViewById(R.id.tvStop);

		// No module yet: Stop, then the back key, each end the sending and close the loading dialog.
		for (Runnable end : new Runnable[] { stop::performClick,
				() -> a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)) }) {
			// Each round Config disables itself and enables Stop while a LoadingDialog shows;
			// ending by either route flips both buttons back, closes the dialog and toasts "配置结束！"
			// (setup ended).
			config.performClick();
			Dialog loading = ShadowDialog.getLatestDialog();
			assertTrue(loading instanceof LoadingDialog && loading.isShowing());
			assertFalse(config.isEnabled());
			assertTrue(stop.isEnabled());
			end.run();
			assertTrue(config.isEnabled());
			assertFalse(stop.isEnabled());
			waitFor(() -> !loading.isShowing());
			assertTrue(ShadowToast.showedToast("配置结束！"));
		}
		// The Stop route also leaves its own "Stop！" toast.
		assertTrue(ShadowToast.showedToast("Stop！"));

		modules = new LanModules("ACCF23000009");
		modules.start();
		config.performClick();
		waitFor(() -> ShadowToast.showedToast("配置成功！！"));
		// The module's first setup message is the SSID and password joined by a newline.
		assertEquals("HomeNet\nsecret88", modules.setups().get(0));
		Dialog hint = ShadowDialog.getLatestDialog();
		assertTrue(hint instanceof AreaAddWindowHint && hint.isShowing());
		hint.findViewById(R.id.btnHintConfirm).performClick();
		assertTrue(a.isFinishing());
		// Confirming the hint finishes the screen and broadcasts BACK_SEARCH, the action the
		// device list test sends to bring its dialog back.
		assertEquals("BACK_SEARCH", shadowOf(app).getBroadcastIntents().get(0).getAction());
		controller.destroy();
	}

	@Test
	public void closingTheScreenEndsTheSetup() throws Exception {
		// The test binds the setup port itself to read what the screen sends; the one-second
		// timeout makes receive end with SocketTimeoutException once sending stops.
		try (DatagramSocket module = new DatagramSocket(Integer.getInteger("smartlink.setup.port"))) {
			module.setSoTimeout(1000);
			ActivityController<SmartLinkActivity> controller = Robolectric.buildActivity(SmartLinkActivity.class).setup();
			controller.get().findViewById(R.id.tvConfig).performClick();
			DatagramPacket p = new DatagramPacket(new byte[256], 256);
			// Getting this first packet shows sending had begun before the screen is closed.
			module.receive(p);
			controller.pause().stop().destroy();
			shadowOf(Looper.getMainLooper()).idle();
			// Receives until one second passes with no packet; a third packet after destroy fails
			// the test with "still sending".
			for (int i = 0;; i++) { // at most one packet already under way
				try {
					module.receive(p);
				} catch (SocketTimeoutException stopped) {
					break;
				}
				assertTrue("still sending", i < 2);
			}
		}
	}

	@Test
	public void searchReportsEachAnsweringModulesMac() throws Exception {
		modules = new LanModules("ACCF23000001", "20F41B16AEFC");
		modules.start();
		List<String> macs = new ArrayList<>();
		// Collects the MAC from each message whose what is -123654, read under the key
		// "DEVIEC_MAC" as the helper names it.
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(android.os.Message msg) {
				if (msg.what == -123654)
					macs.add(((Bundle) msg.obj).getString("DEVIEC_MAC"));
			}
		};
		new FindDeviceInfohlk2().startFindCommand(RuntimeEnvironment.getApplication(), handler);
		waitFor(() -> macs.size() == 2);
		// Compared as sets because the order in which modules answer is not fixed.
		assertEquals(new HashSet<>(Arrays.asList("ACCF23000001", "20F41B16AEFC")), new HashSet<>(macs));
	}
}
