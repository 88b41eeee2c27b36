/*
 * Drives the light screen for the board LIGHT over a logged-in link. On entry the screen sends
 * QUERY, the lamp icons follow the board's reply frames, and lamp clicks send set frames. Replies
 * that arrive split across chunks, packed into one chunk or after stray bytes must still be
 * parsed, and frames from other MACs must be dropped. answers() counts module data broadcasts, so
 * deviceSends can wait until the app has received each new chunk before the icons are checked. The
 * camera checks read private fields of the screen and its player by reflection.
 */
package com.example.Study;

import static com.example.Study.CloudLink.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.example.Study.data.DeviceInfoCache;
import com.example.Study.interFace.GDevice;
import com.example.gicisky.HLKStudy.R;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import www.glinkwin.com.netcamera.FFmpeg;
import www.glinkwin.com.netcamera.Net;

/**
 * The light board's MAC is also the screen's camera MAC, so every screen here starts the camera;
 * the camera object lives as long as the process, so the camera test runs first (name order).
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ControlLightActivityTest {
	private static final String LIGHT = "20F41B16AEFC";
	/**
	 * The frame the screen sends to the board first; it is compared only as a whole string.
	 */
	private static final String QUERY = "aa01000200010200020200ff0000ff000064ebbb";
	/**
	 * Opaque ARGB colours of the camera scene's squares.
	 */
	private static final int RED = 0xffff0000, BLACK = 0xff000000;
	private CloudLink link;

	@Before
	public void start() {
		link = CloudLink.start().login("lights");
		// Robolectric's WifiManager gets a blank DhcpInfo to return to the screen.
		shadowOf((WifiManager) link.app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(new DhcpInfo());
	}

	@After
	public void stop() {
		link.stop();
	}

	private ActivityController<ControlLightActivity> screen(String mac) {
		DeviceInfoCache device = new DeviceInfoCache("1", "灯", "888888", mac, "1");
		// A fresh GDevice is attached to the device before the intent is built.
		device.setGDevice(new GDevice());
		Intent intent = new Intent(link.app, ControlLightActivity.class).putExtra("device", device);
		return Robolectric.buildActivity(ControlLightActivity.class, intent).setup();
	}

	private static Object field(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private ControlLightActivity open() {
		return screen(LIGHT).get();
	}

	/** The lamps' icons: '+' open, '-' closed. */
	private static String lamps(ControlLightActivity a) {
		// One character per lamp, in the order one, two, three; "?" marks an icon from any other
		// resource. For example, "-+-" means only lamp two shows open.
		String s = "";
		for (int id : new int[] { R.id.imgLightOne, R.id.imgLightTwo, R.id.imgLightThree }) {
			int icon = shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
			s += icon == R.drawable.define_open ? "+" : icon == R.drawable.define_close ? "-" : "?";
		}
		return s;
	}

	private void sent(String hex) {
		await(() -> {
			// Only the newest frame is compared, so a set frame passes only once it is the last
			// thing sent to the board.
			List<String> frames = link.server.framesTo(LIGHT);
			return frames.get(frames.size() - 1).equals(hex);
		});
	}

	private int answers() {
		int n = 0;
		for (Intent i : link.broadcasts) {
			// Broadcasts whose result_mac is "MQW" come from the server, so they are left out and
			// only module data counts.
			n += i.getAction().equals("BROADCAST_RECVPIPE_STRING_WAN") && !"MQW".equals(i.getStringExtra("result_mac")) ? 1 : 0;
		}
		return n;
	}

	private void deviceSends(String mac, String hex, int answersBefore) {
		link.server.sendDeviceData(mac, BaseVolume.hexStringToBytes(hex));
		// answersBefore is the count before sending, so with 1 the wait ends at the 2nd module
		// broadcast.
		await(() -> answers() > answersBefore);
	}

	@Test
	public void cameraGoesOnlinePlaysAndTakesDrags() throws Exception {
		ControlLightActivity a = open();
		Dialog loading = ShadowDialog.getLatestDialog(); // shown on entry
		FFmpeg ff = (FFmpeg) field(a, "ff");
		// the camera gives its frame size (640x480), then frames of its scene: 40-pixel squares
		await(() -> ff.bitmap.getWidth() == 640 && ff.bitmap.getPixel(50, 10) == RED);
		// With 40-pixel squares, x=10 lies in the first square, which is black, and x=50 in the
		// second, which is red.
		assertEquals(BLACK, ff.bitmap.getPixel(10, 10));
		assertFalse(loading.isShowing());
		String states = "";
		// The screen's state messages under this tag are joined in order, and the regex needs the
		// connecting message before the online one.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("*****strmsg****")) {
			states += item.msg;
		}
		assertTrue(states, states.matches(".*正在连接.*在线:可视频.*"));
		View player = ((ViewGroup) a.findViewById(R.id.viewVideo)).getChildAt(0);
		await(() -> field(player, "video_w").equals(640)); // the player has taken the frame's size
		Canvas canvas = new Canvas();
		player.draw(canvas);
		// the player draws the frame, fitted to the screen's width
		assertEquals("Bitmap (640 x 480) scaled by (0.5,0.5)", shadowOf(canvas).getDescription());

		// dragging 40 pixels to the left moves the view 40 pixels to the right
		a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 150, 0));
		// The MOVE goes from x=100 to x=60 at the same height; afterwards pixel (10,10), black
		// before the drag, must turn red.
		a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 60, 150, 0));
		await(() -> ff.bitmap.getPixel(10, 10) == RED);
	}

	@Test
	public void closesOnTheBackImage() {
		ControlLightActivity a = open();
		a.findViewById(R.id.img_left).performClick();
		// Clicking the back image finishes the screen.
		assertTrue(a.isFinishing());
	}

	@Test
	public void lampsShowAndSetTheBoardStates() {
		ControlLightActivity a = open();
		// The one module answer on entry is the board's reply to QUERY, which was the first frame
		// it got, and every icon starts closed.
		await(() -> answers() == 1);
		assertEquals(QUERY, link.server.framesTo(LIGHT).get(0));
		assertEquals("---", lamps(a));
		a.findViewById(R.id.imgLightTwo).performClick();
		// Each lamp click sends one set frame, and the icon changes once the board's reply
		// arrives. A second click on the same lamp sends a different frame and closes it again.
		sent("aa01010100ff0000ff0000ff0000ff000064f4bb");
		await(() -> lamps(a).equals("-+-"));
		a.findViewById(R.id.imgLightTwo).performClick();
		sent("aa01010101ff0000ff0000ff0000ff000064f3bb");
		await(() -> lamps(a).equals("---"));
		a.findViewById(R.id.tvAllOpen).performClick();
		await(() -> lamps(a).equals("+++"));

		// A second screen on the same link starts from the board's current states, which are all
		// open after the all-open click.
		ControlLightActivity b = open(); // a new screen shows the board's states
		await(() -> lamps(b).equals("+++"));
		b.findViewById(R.id.imgLightOne).performClick();
		sent("aa01000101ff0000ff0000ff0000ff000064f4bb");
		await(() -> lamps(b).equals("-++"));
		b.findViewById(R.id.tvAllClose).performClick();
		await(() -> lamps(b).equals("---"));
	}

	@Test
	public void splitFramesAreJoinedAndOtherMacsDropped() {
		ControlLightActivity a = open();
		await(() -> answers() == 1);
		// A 20-byte reply arrives split: 8 bytes from LIGHT, then a whole frame from another MAC,
		// then LIGHT's remaining 12 bytes. The other MAC's frame must change nothing, and the
		// joined frame opens only the third icon.
		deviceSends(LIGHT, "CC01020100FF0100", 1);
		deviceSends("ACCF23000003", "CC01000100FF0100FF0100FFFFFFFFFFFF6400DD", 2);
		assertEquals("---", lamps(a));
		deviceSends(LIGHT, "FF0100FFFFFFFFFFFF6400DD", 3);
		assertEquals("--+", lamps(a));
	}

	@Test
	public void screensOpenedAgainShareOneCameraReceiver() {
		open();
		open();
		int receivers = 0;
		// Counts the threads currently inside Net.run; opening the screen twice must leave exactly
		// one.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				receivers += frame.getClassName().equals(Net.class.getName()) && frame.getMethodName().equals("run") ? 1 : 0;
			}
		}
		assertEquals(1, receivers);
	}

	@Test
	public void severalFramesInOneChunkAreAllShown() {
		ControlLightActivity a = open();
		await(() -> answers() == 1);
		// Two whole 20-byte frames in one chunk; both must apply, giving "+-+".
		deviceSends(LIGHT, "CC01000100FF0100FF0100FFFFFFFFFFFF6400DD" + "CC01020100FF0100FF0100FFFFFFFFFFFF6400DD", 1);
		assertEquals("+-+", lamps(a));
	}

	@Test
	public void strayBytesAndCutFramesAreSkipped() {
		ControlLightActivity a = open();
		await(() -> answers() == 1);
		// A stray byte and a cut frame start come before a whole frame, and only the whole frame
		// may act, opening the first icon. The next chunk opens only the second icon, so the cut
		// start was not joined to later data.
		deviceSends(LIGHT, "00CC0102" + "CC01000100FF0100FF0100FFFFFFFFFFFF6400DD", 1);
		assertEquals("+--", lamps(a));
		deviceSends(LIGHT, "CC01010100FF0100FF0100FFFFFFFFFFFF6400DD", 2);
		assertEquals("++-", lamps(a));
	}

	@Test
	public void dragsOnAScreenWithoutCameraAreIgnored() {
		// A MAC other than LIGHT, so this screen has no camera; the test passes if the drags throw
		// nothing.
		ControlLightActivity a = screen("ACCF23000003").get();
		a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 150, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 60, 150, 0)); // no camera to move
	}

	@Test
	public void leavingTheScreenStopsThePlayerThread() throws Exception {
		ActivityController<ControlLightActivity> c = screen(LIGHT);
		Object player = field(c.get(), "playerView");
		// The screen counts as playing once the player's thread field is set.
		await(() -> field(player, "thread") != null); // the camera plays
		Thread polling = (Thread) field(player, "thread");
		c.pause().stop().destroy();
		// Waits up to 3 s for the polling thread; destroying the screen must have ended it.
		polling.join(3000);
		assertFalse(polling.isAlive());
	}
}
