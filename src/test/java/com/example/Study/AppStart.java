package com.example.Study;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import cloud.LanModules;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The start (README): the stand-in cloud server and LAN modules on loopback, then the app from
 * its launcher under Robolectric with what a phone gives it; prints the device list's rows once
 * synced and saves the screen as target/start.png. Run with {@code mvn -q test -Dtest=AppStart}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		// host() leaves the agent's start to the app itself, unlike CloudLink.start().
		CloudLink link = CloudLink.host();
		DeviceListActivityTest.phone(link);
		LanModules modules = new LanModules("ACCF23000099");
		modules.start();
		ConnectivityManager cm = (ConnectivityManager) link.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Reports a connected Wi-Fi network, as a phone on the LAN would.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Four devices bound to the user, so the list must reach four rows.
		for (String mac : new String[] { "ACCF23000001", "20F41B16AEFC", "ACCF23000003", "ACCF23000004" }) {
			link.server.bind(DeviceListActivityTest.USER, mac);
		}
		Activity activity = DeviceListActivityTest.launch(link);
		// Also waits until no row ends in a hex digit and a space, seen in the list's text before
		// ',' or ']'.
		CloudLink.await(() -> DeviceListActivityTest.rows(activity).size() == 4
				&& !DeviceListActivityTest.rows(activity).toString().matches(".*[A-F0-9] [,\\]].*"));
		for (String row : DeviceListActivityTest.rows(activity)) {
			System.out.println("设备 " + row);
		}
		View screen = activity.getWindow().getDecorView();
		// Measured and laid out at 480x800 by hand, since no window draws the view.
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// target/ must exist, as it does under Maven.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen saved: target/start.png");
		modules.stop();
		link.stop();
	}
}
