/*
 * Drives the launcher screen, a device list, against a CloudLink test host whose server side holds
 * users, bindings and online states, and checks the rows the list draws. Before each test, host()
 * makes a fresh link and phone() gives the app its identity and LAN ports. launch() then starts
 * the screen from the package's launch intent. Tests change server state or click menus, dialogs
 * and popups, then poll rows() through awaitRows() until the list catches up. rows() sorts its
 * "MAC state" strings, so expected rows are written in sorted order whatever order the adapter
 * holds. stop() shuts down any LAN modules before the link.
 */
package com.example.Study;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cloud.LanModules;
import com.baozi.Zxing.camera.CaptureActivity;
import com.baozi.Zxing.camera.ShareDeviceActivity;
import com.example.Study.dao.DeviceInfoDao;
import com.example.Study.data.DeviceInfoCache;
import com.example.Study.service.GlinkAgent;
import com.example.Study.service.GlinkTcpService;
import com.example.gicisky.HLKStudy.R;

import java.net.DatagramSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {
	/** The user the app makes from this ANDROID_ID: its last eight characters and "@qq.com". */
	static final String ANDROID_ID = "f0e1d2c3a1b2c3d4";
	/**
	 * Tests bind devices to this user on the server before launch, so it must match what the app
	 * derives from ANDROID_ID as the comment above states.
	 */
	static final String USER = "a1b2c3d4@qq.com";
	private CloudLink link;
	private LanModules modules;
	private DeviceListActivity activity;

	/** What a phone gives the app: an ANDROID_ID, the phone permission, LAN ports on loopback. */
	static void phone(CloudLink link) throws Exception {
		Settings.Secure.putString(link.app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
		shadowOf(link.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		System.setProperty("smartlink.broadcast", "127.0.0.1");
		// A socket opened with no port gets a free one from the system; it is closed before the
		// property is read, so the port can be bound again by whoever uses that property.
		try (DatagramSocket s = new DatagramSocket()) {
			System.setProperty("smartlink.find.port", String.valueOf(s.getLocalPort()));
		}
	}

	/** The launcher's screen, started as the system starts it, once the link is up. */
	static DeviceListActivity launch(CloudLink link) throws Exception {
		// Starting from the launch intent instead of naming DeviceListActivity also checks that
		// the manifest's launcher entry is the device list; the cast on return throws
		// ClassCastException otherwise.
		Intent launcher = link.app.getPackageManager().getLaunchIntentForPackage(link.app.getPackageName());
		Class<? extends Activity> screen = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(screen, launcher).setup().get();
		// Waits until the link has recorded "SOCKET_ON_CONNECTED", so every test can assume the
		// app's connection to the host is up before it acts.
		CloudLink.await(() -> link.has("SOCKET_ON_CONNECTED"));
		return (DeviceListActivity) activity;
	}

	/** Each row as "MAC state", as the list draws it. */
	static List<String> rows(Activity activity) {
		ListView list = activity.findViewById(R.id.lvDevice);
		ListAdapter adapter = list.getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row view is built fresh through getView with no recycled view, so its text is
			// what the adapter would draw now, even if the ListView was never laid out.
			View row = adapter.getView(i, null, list);
			// The MAC text carries a "mac:" prefix that is stripped, giving for example
			// "ACCF23000001 在线", where 在线 is online and 离线 offline.
			rows.add(((TextView) row.findViewById(R.id.tvDeviceMac)).getText().toString().replace("mac:", "") + " "
					+ ((TextView) row.findViewById(R.id.tvState)).getText());
		}
		// Natural order makes the result independent of the adapter's order; "00000000AAAA ..."
		// sorts before "ACCF23...".
		rows.sort(null);
		return rows;
	}

	private void awaitRows(String... expected) {
		// The list must equal expected exactly, so a missing or extra row keeps the wait going
		// until CloudLink.await gives up.
		CloudLink.await(() -> rows(activity).equals(Arrays.asList(expected)));
	}

	/**
	 * phone() must run before launch, because the app makes its user name from the ANDROID_ID set
	 * there.
	 */
	@Before
	public void host() throws Exception {
		link = CloudLink.host();
		phone(link);
	}

	@After
	public void stop() {
		// Only the LAN search test starts modules, so this is null in the other tests.
		if (modules != null) {
			modules.stop();
		}
		link.stop();
	}

	/**
	 * Fills the add dialog's value field and demo box and presses OK, then idles the main looper
	 * so the toasts, list updates and dismissals queued by the click have run before the caller
	 * checks them.
	 */
	private Dialog enter(Dialog dialog, String value, boolean demo) {
		((EditText) dialog.findViewById(R.id.edAddValue)).setText(value);
		((CheckBox) dialog.findViewById(R.id.cbDemo)).setChecked(demo);
		dialog.findViewById(R.id.tvAddOk).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	private void menu(int item) {
		// The popup must be opened first: getLatestPopupWindow returns the window just shown, and
		// the menu item is looked up in its content view.
		activity.findViewById(R.id.img_top_right_Add).performClick();
		shadowOf(link.app).getLatestPopupWindow().getContentView().findViewById(item).performClick();
	}

	private View longPress(int position) {
		ListView list = activity.findViewById(R.id.lvDevice);
		// The long-click listener is called directly with a null view and the position as id; the
		// popup it shows is returned so the caller can pick an action.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		return shadowOf(link.app).getLatestPopupWindow().getContentView();
	}

	private int position(String mac) {
		ListView list = activity.findViewById(R.id.lvDevice);
		// The loop has no bound, so the MAC must be in the list; otherwise the lookup past the
		// adapter's end ends in an exception.
		for (int i = 0;; i++) {
			if (((DeviceInfoCache) list.getAdapter().getItem(i)).getMac().equals(mac)) {
				return i;
			}
		}
	}

	private void tap(int position) {
		ListView list = activity.findViewById(R.id.lvDevice);
		// performItemClick gets no row view; the position doubles as the id.
		list.performItemClick(null, position, position);
	}

	@Test
	public void firstStartListsTheBoundDevicesAndFollowsStatusAndLinkLoss() throws Exception {
		link.server.bind(USER, "ACCF23000001");
		link.server.bind(USER, "ACCF23000004");
		activity = launch(link);
		awaitRows("ACCF23000001 在线", "ACCF23000004 离线");
		// A first start registers the derived user with the server even though no login was
		// stored.
		assertTrue(link.server.hasUser(USER));

		link.server.setOnline("ACCF23000001", false);
		awaitRows("ACCF23000001 离线", "ACCF23000004 离线");
		link.server.setOnline("ACCF23000001", true);
		awaitRows("ACCF23000001 在线", "ACCF23000004 离线");
		// Dropping the connections turns every row offline, including 000001, which the server
		// still marks online.
		link.server.dropConnections();
		awaitRows("ACCF23000001 离线", "ACCF23000004 离线");
	}

	@Test
	public void firstStartRegistersWithAPasswordOfItsOwn() throws Exception {
		activity = launch(link);
		// "888888" is only the fallback for a missing key; the assertion proves the app stored a
		// password of its own.
		String pwd = link.app.getSharedPreferences("MySmartHome", 0).getString("SharedPreferencesPwd", "888888");
		assertNotEquals("888888", pwd);
		// The stored password must answer code 1 and the default code 2, so the server account was
		// made with the app's password and not the default.
		for (String tried : new String[] { "888888", pwd }) {
			Listeners login = new Listeners();
			GlinkAgent.getInstance().loginUser(USER, tried, login);
			assertEquals(tried.equals(pwd) ? 1 : 2, login.awaitCode());
		}
	}

	@Test
	public void laterStartDropsWhatIsNoLongerBoundAndAddsWhatIs() throws Exception {
		// Sets up a later start: the user exists on the server and in preferences, and the local
		// table holds 000003, which the server does not bind to the user.
		link.server.addUser(USER, "888888");
		link.app.getSharedPreferences("MySmartHome", 0).edit().putString("SharedPreferencesUser", USER).commit();
		DeviceInfoDao dao = new DeviceInfoDao(link.app);
		dao.insertSingleData(new DeviceInfoCache("", "旧", "888888", "ACCF23000003", "TYPE_DEFAULT"));
		dao.closeDb();
		link.server.bind(USER, "ACCF23000001");
		activity = launch(link);
		// Only the server's 000001 is listed; the 000003 row from the local table is not among the
		// rows.
		awaitRows("ACCF23000001 在线");
		dao = new DeviceInfoDao(link.app);
		assertTrue(dao.isDeviceExist("ACCF23000001"));
		dao.closeDb();
	}

	@Test
	public void addByMacAndByScan() throws Exception {
		activity = launch(link);
		menu(R.id.tvModeTwo);
		// An 11-character MAC is refused with the edit_devicemac toast; the lower-case
		// 12-character MAC with demo checked is listed upper-cased and online, and the unknown
		// 00000000AAAA is listed as 不存在 (not existing).
		enter(ShadowDialog.getLatestDialog(), "ACCF2300001", false);
		assertEquals(activity.getString(R.string.edit_devicemac), ShadowToast.getTextOfLatestToast());
		menu(R.id.tvModeTwo);
		enter(ShadowDialog.getLatestDialog(), "accf23000001", true);
		menu(R.id.tvModeTwo);
		enter(ShadowDialog.getLatestDialog(), "00000000AAAA", false);
		awaitRows("00000000AAAA 不存在", "ACCF23000001 在线");
		assertTrue(link.server.bound(USER).contains("ACCF23000001"));
		// The device added with the demo box checked opens ShowDemoActivity when tapped.
		tap(position("ACCF23000001"));
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShowDemoActivity.class.getName(), opened.getComponent().getClassName());

		// On the main screen the view with id tvDelete starts the scan screen, CaptureActivity.
		activity.findViewById(R.id.tvDelete).performClick();
		Intent scan = shadowOf(activity).getNextStartedActivity();
		assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
		// A scan result is fields joined by "&"; a lower-case MAC is added upper-cased, the same
		// MAC again gives device_haved, and "ACCF23000004&x&y" is refused with "请扫描有效二维码" (scan a
		// valid QR code).
		shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "accf23000003&HiLink&灯&TYPE_DEFAULT"));
		awaitRows("00000000AAAA 不存在", "ACCF23000001 在线", "ACCF23000003 在线");
		shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "ACCF23000003&HiLink&灯&TYPE_DEFAULT"));
		assertEquals(activity.getString(R.string.device_haved), ShadowToast.getTextOfLatestToast());
		shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "ACCF23000004&x&y"));
		assertEquals("请扫描有效二维码", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void lanSearchAddsFoundModulesAsNotActivated() throws Exception {
		// A LAN module answering as ACCF23000099 runs before launch; the edit icon starts a search
		// whose find is listed as 未激活 (not activated).
		modules = new LanModules("ACCF23000099");
		modules.start();
		activity = launch(link);
		activity.findViewById(R.id.img_top_right_edit).performClick();
		awaitRows("ACCF23000099 未激活");
		// After six seconds of main-looper time the latest dialog is closed, and a BACK_SEARCH
		// broadcast shows it again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		activity.sendBroadcast(new Intent("BACK_SEARCH"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void tapOpensOrQueriesAndLongPressRenamesSharesAndDeletes() throws Exception {
		link.server.bind(USER, "20F41B16AEFC");
		link.server.bind(USER, "ACCF23000004");
		activity = launch(link);
		awaitRows("20F41B16AEFC 在线", "ACCF23000004 离线");
		ListView list = activity.findViewById(R.id.lvDevice);
		int light = position("20F41B16AEFC");
		tap(light);
		assertEquals(ControlLightActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// With two rows, 1 - light is the other device; tapping the offline one sets its online
		// value to -1 at once, and the rows then show it offline again.
		tap(1 - light);
		assertEquals(-1, ((DeviceInfoCache) list.getAdapter().getItem(1 - light)).getOnLine());
		awaitRows("20F41B16AEFC 在线", "ACCF23000004 离线");

		longPress(light).findViewById(R.id.tvReName).performClick();
		// An empty name is refused with name_not_null; a non-empty one replaces the adapter item's
		// name, and the share screen then gets that renamed object in the "DEVICE" extra.
		enter(ShadowDialog.getLatestDialog(), "", false);
		assertEquals(activity.getString(R.string.name_not_null), ShadowToast.getTextOfLatestToast());
		longPress(light).findViewById(R.id.tvReName).performClick();
		enter(ShadowDialog.getLatestDialog(), "客厅", false);
		assertEquals("客厅", ((DeviceInfoCache) list.getAdapter().getItem(light)).getName());
		longPress(light).findViewById(R.id.tvShare).performClick();
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShareDeviceActivity.class.getName(), share.getComponent().getClassName());
		assertEquals("客厅", ((DeviceInfoCache) share.getSerializableExtra("DEVICE")).getName());
		longPress(light).findViewById(R.id.tvDelete).performClick();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		// Confirming the delete dialog both removes the row and unbinds the device at the server.
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		awaitRows("ACCF23000004 离线");
		assertFalse(link.server.bound(USER).contains("20F41B16AEFC"));
	}

	@Test
	public void menuServerDialogAndBackKey() throws Exception {
		activity = launch(link);
		// Menu items tvModeOne, tvModeThree and tvModeBind open the setup, about and
		// module-binding screens in turn.
		menu(R.id.tvModeOne);
		assertEquals(SmartLinkActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		menu(R.id.tvModeThree);
		assertEquals(AboutUsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		menu(R.id.tvModeBind);
		assertEquals(ModeBindActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// The server add dialog refuses a 10-character MAC and accepts a 12-character one, whose
		// success toast shows the MAC lower-cased.
		activity.addDeviceToServerDialog();
		enter(ShadowDialog.getLatestDialog(), "AABBCCDDEE", false);
		assertEquals(activity.getString(R.string.edit_devicemac), ShadowToast.getTextOfLatestToast());
		activity.addDeviceToServerDialog();
		enter(ShadowDialog.getLatestDialog(), "AABBCCDDEEFF", false);
		CloudLink.await(() -> ("添加设备：aabbccddeeff，添加成功").equals(ShadowToast.getTextOfLatestToast()));

		// One back press does not finish the screen; it opens an exit dialog whose OK finishes it
		// and clears GlinkTcpService.strLoginUser to "".
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(activity.isFinishing());
		ShadowDialog.getLatestDialog().findViewById(R.id.tvExitOk).performClick();
		assertTrue(activity.isFinishing());
		assertEquals("", GlinkTcpService.strLoginUser);
	}
}
