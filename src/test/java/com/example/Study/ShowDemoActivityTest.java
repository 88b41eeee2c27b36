/*
 * Drives ShowDemoActivity, a control panel for one board, against a CloudLink server logged in as
 * "demo". build() hands the screen a DeviceInfoCache marked online. Tests click tabs, buttons,
 * seek bars and the colour wheel, then sent() waits for the hex frames the server records for the
 * board. fromBoard() pushes hex frames from the board, and tests wait for the views to follow.
 * Frames to the board start "aa" and end "bb"; those from it start "cc" and end "dd". Other tests
 * cover the readings requested at start, cleanup on close, the city from the location service and
 * refusal while offline.
 */
package com.example.Study;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.example.Study.data.DeviceInfoCache;
import com.example.Study.view.ColorPickerView;
import com.example.Study.view.NoScrollViewPager;
import com.example.gicisky.HLKStudy.R;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ShowDemoActivityTest {
	private static final String MAC = "ACCF23000001";
	private CloudLink link;
	private ShowDemoActivity a;

	@Before
	public void setUp() {
		link = CloudLink.start().login("demo");
	}

	@After
	public void tearDown() {
		link.stop();
	}

	/**
	 * Only builds the controller, so a test can act between lifecycle steps, as the location test
	 * does between create and start; it also sets a for the helpers.
	 */
	private ActivityController<ShowDemoActivity> build() {
		DeviceInfoCache device = new DeviceInfoCache("1", "演示板", "888888", MAC, "1");
		device.setOnLine(1);
		ActivityController<ShowDemoActivity> c = Robolectric.buildActivity(ShowDemoActivity.class,
				new Intent(link.app, ShowDemoActivity.class).putExtra("device", device));
		a = c.get();
		return c;
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Waits for the board to have got the frame (hex). */
	private void sent(String hex) {
		CloudLink.await(() -> link.server.framesTo(MAC).contains(hex));
	}

	/**
	 * Parses the hex two digits at a time, so "cc03..." gives bytes 0xcc, 0x03 and so on; an odd
	 * last digit is dropped by the integer division.
	 */
	private void fromBoard(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		link.server.sendDeviceData(MAC, b);
	}

	/** The seek bar on the page of the given view. */
	private SeekBar barBeside(int id) {
		// Climbs two parents from the given view to reach the page that holds that page's seekBar.
		return ((View) a.findViewById(id).getParent().getParent()).findViewById(R.id.seekBar);
	}

	private void release(SeekBar bar, int progress) {
		bar.setProgress(progress);
		// setProgress alone is not a release; calling onStopTrackingTouch is what makes the screen
		// act on the new value.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
	}

	@Test
	public void tabsSwitchPagesAndTitlesAndConsoleOpens() {
		build().setup();
		int[] tabs = { R.id.rb_dg, R.id.rb_hw, R.id.rb_cl, R.id.rb_kg };
		String[] titles = { "灯光控制", "红外检测", "窗帘控制", "电盒开关" };
		NoScrollViewPager pager = a.findViewById(R.id.show_pager);
		for (int i = 0; i < 4; i++) {
			a.findViewById(tabs[i]).performClick();
			// Tab i shows page (i + 1) % 4: the first tab shows page 1 and the fourth shows page
			// 0.
			assertEquals((i + 1) % 4, pager.getCurrentItem());
			assertEquals(titles[i], text(R.id.titleName));
		}
		a.findViewById(R.id.tv_tc).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(ControlDeviceActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(MAC, ((DeviceInfoCache) next.getSerializableExtra("device")).getMac());
	}

	@Test
	public void boxSwitchBrightnessAndColourPickSendTheirFrames() {
		build().setup();
		View cover = a.findViewById(R.id.rl_mb);
		a.findViewById(R.id.btn_kg).performClick();
		// The switch toggles: the first press sends one frame and hides the cover rl_mb, the
		// second sends another and shows it again.
		sent("aa00000000000000000000bb");
		assertEquals(View.GONE, cover.getVisibility());
		a.findViewById(R.id.btn_kg).performClick();
		sent("aa00010000000000000001bb");
		assertEquals(View.VISIBLE, cover.getVisibility());

		a.findViewById(R.id.rb_dg).performClick();
		release(barBeside(R.id.tv_R), 200);
		assertEquals("200", text(R.id.tvNowValue));
		// 200 is c8 in hex, and c8 sits in this frame; the colour frame below keeps c8 in the same
		// place.
		sent("aa056e00ffc80000000000bb");

		ViewGroup holder = a.findViewById(R.id.rl_Color);
		CloudLink.await(() -> holder.getChildCount() == 1);
		ColorPickerView wheel = (ColorPickerView) holder.getChildAt(0);
		// The touch lands two pixels inside the wheel's right edge, halfway down.
		float x = wheel.getMeasuredWidth() - 2, y = wheel.getMeasuredHeight() / 2f;
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			wheel.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
		}
		int r = Integer.parseInt(text(R.id.tv_R)), g = Integer.parseInt(text(R.id.tv_G)),
				b = Integer.parseInt(text(R.id.tv_B));
		// Green and blue may be up to 7 rather than 0, which allows for rounding at the wheel's
		// edge.
		assertTrue(r == 255 && g < 8 && b < 8); // the wheel's right edge is red
		// The expected frame is built from the numbers the screen shows, so this checks it sends
		// exactly what it displays.
		sent(String.format(Locale.ROOT, "aa05%02x%02x%02xc80000000000bb", r, g, b));
	}

	@Test
	public void readingsCodeAndInfraredAlarm() {
		build().setup();
		// The readings appear with no fromBoard call, and the exact frame list shows that opening
		// the screen sent these two frames and nothing else.
		CloudLink.await(() -> text(R.id.tvGuang).equals("120cd"));
		assertEquals("温度：25.6℃", text(R.id.tvWen));
		assertEquals("60.2%", text(R.id.tvShi));
		assertEquals(Arrays.asList("aa02000000000000000002bb", "aa06000000000000000006bb"),
				link.server.framesTo(MAC));

		a.findViewById(R.id.rb_hw).performClick();
		fromBoard("cc040048693500000000eadd");
		CloudLink.await(() -> text(R.id.tvJieMa).equals("Hi5"));
		View logo = a.findViewById(R.id.iv_hw_logo);
		fromBoard("cc03020000000000000005dd");
		CloudLink.await(() -> text(R.id.tvZhangAi).equals("有障碍物！"));
		// The visibility is read twice, half a second apart; VISIBLE is 0 and GONE is 8, so one
		// reading of each sums to 8.
		int shown = logo.getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.VISIBLE + View.GONE, shown + logo.getVisibility()); // the logo blinks
		fromBoard("cc03010000000000000004dd");
		CloudLink.await(() -> text(R.id.tvZhangAi).equals("无障碍物"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.GONE, logo.getVisibility());
	}

	@Test
	public void aStrayByteIsPassedOverAndClosingStopsThePollAndTheBlink() {
		ActivityController<ShowDemoActivity> c = build().setup();
		sent("aa02000000000000000002bb");
		a.findViewById(R.id.rb_hw).performClick();
		// A lone byte ahead of a full frame is skipped, and the frame after it is still read.
		fromBoard("00");
		fromBoard("cc03020000000000000005dd");
		CloudLink.await(() -> text(R.id.tvZhangAi).equals("有障碍物！"));
		c.pause().stop().destroy();
		// After destroy, neither the poll runnable startRun nor any other message or callback is
		// left on the handler; hasMessagesOrCallbacks is hidden, so it is called by reflection.
		assertFalse(a.handler.hasCallbacks(a.startRun));
		assertFalse((Boolean) ReflectionHelpers.callInstanceMethod(a.handler, "hasMessagesOrCallbacks"));
	}

	@Test
	public void curtainDirectionsSpeedAndBarFollowTheBoard() {
		build().setup();
		a.findViewById(R.id.rb_cl).performClick();
		SeekBar bar = barBeside(R.id.btnZheng);
		ImageView curtain = a.findViewById(R.id.cl_bg);
		// The bar is set to 30 before the direction buttons are pressed, then cleared to 0 after
		// each press so that the wait sees a fresh answer.
		bar.setProgress(30);
		for (int id : new int[] { R.id.btnZheng, R.id.btnFan }) {
			a.findViewById(id).performClick();
			bar.setProgress(0);
			CloudLink.await(() -> bar.getProgress() == 30); // the board's answer sets the bar
		}
		// The two direction frames differ only in the byte after "aa01": 00 for btnZheng and 01
		// for btnFan.
		assertEquals(Arrays.asList("aa01005000000000000000bb", "aa01015000000000000000bb"),
				link.server.framesTo(MAC).stream().filter(f -> f.startsWith("aa01")).collect(Collectors.toList()));
		assertEquals(R.drawable.cl_bg_on, shadowOf(curtain.getDrawable()).getCreatedFromResId());
		release(bar, 60); // in the direction the board answered
		sent("aa01016e00000000000000bb");
		a.findViewById(R.id.btnStop).performClick();
		sent("aa01020000000000000000bb");
		int count = link.server.framesTo(MAC).size();
		release(bar, 10); // stopped: the bar sends nothing
		fromBoard("cc01007800000000000079dd");
		CloudLink.await(() -> bar.getProgress() == 70);
		// An unchanged count shows that neither the release while stopped nor the board's frame
		// made the screen send anything.
		assertEquals(count, link.server.framesTo(MAC).size());
	}

	@Test
	public void cityFromTheLocationServiceIsShown() throws Exception {
		// The permission and a last known GPS location are set before the screen is created, so
		// the location request started later can use them.
		shadowOf(link.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(22.54);
		here.setLongitude(114.06);
		shadowOf((LocationManager) link.app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		// Only create runs here, so the geocoder held privately inside LocationClient can be
		// reached by reflection and given one address before start and resume run.
		ActivityController<ShowDemoActivity> c = build().create();
		Field field = LocationClient.class.getDeclaredField("geocoder");
		field.setAccessible(true);
		Address city = new Address(Locale.CHINA);
		city.setLocality("深圳市");
		shadowOf((Geocoder) field.get(a.mLocationClient)).setFromLocation(Collections.singletonList(city));
		c.start().resume().visible();
		CloudLink.await(() -> text(R.id.Address).equals("深圳市"));
	}

	@Test
	public void offlineDeviceRefusesSending() {
		build().setup();
		// Once the server marks the board offline, the name gets "(离线)" and a direction click
		// toasts "设备已离线" (device offline) with no frame recorded.
		link.server.setOnline(MAC, false);
		CloudLink.await(() -> text(R.id.tvName).equals("演示板(离线)"));
		int count = link.server.framesTo(MAC).size();
		a.findViewById(R.id.rb_cl).performClick();
		a.findViewById(R.id.btnZheng).performClick();
		assertEquals("设备已离线", ShadowToast.getTextOfLatestToast());
		assertEquals(count, link.server.framesTo(MAC).size());
	}
}
