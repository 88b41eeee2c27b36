/*
 * Drives the device console for the module ECHO over a logged-in CloudLink. Tapped commands must
 * reach the server and show in the log, and listeners must answer only matching data from their
 * own device. Listener and phrase screens must store what they add, and the state text must follow
 * the server's online flag. After writing to a DAO, tests reopen the console before looking for
 * the new rows. framesTo(ECHO) shows what the server received, and log() shows what the console
 * printed.
 */
package com.example.Study;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.widget.ListView;
import android.widget.TextView;

import com.example.Study.dao.CmdListenerInfoDao;
import com.example.Study.dao.CommandInfoDao;
import com.example.Study.data.CmdListenerInfoCache;
import com.example.Study.data.CommandInfoCache;
import com.example.Study.data.DeviceInfoCache;
import com.example.gicisky.HLKStudy.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConsoleTest {
	/**
	 * The tests expect frames sent to this module to come back into the log tagged with its MAC.
	 */
	private static final String ECHO = "ACCF23000003";
	private CloudLink link;
	private ActivityController<ControlDeviceActivity> console;

	@Before
	public void start() {
		link = CloudLink.start().login("con");
		openConsole();
	}

	private void openConsole() {
		console = Robolectric.buildActivity(ControlDeviceActivity.class, new Intent(link.app, ControlDeviceActivity.class)
				.putExtra("device", new DeviceInfoCache("1", "echo", "888888", ECHO, "1"))).setup();
	}

	@After
	public void stop() {
		link.stop();
	}

	private String log() {
		return ((TextView) console.get().findViewById(R.id.tvInfo)).getText().toString();
	}

	/**
	 * measure(0, 0) is UNSPECIFIED in both directions, and the fixed 480x4000 layout gives the
	 * list room to build its row views, so getChildAt and item clicks reach real rows.
	 */
	private ListView list(Activity activity, int id) {
		ListView list = activity.findViewById(id);
		list.measure(0, 0);
		list.layout(0, 0, 480, 4000);
		return list;
	}

	/**
	 * Robolectric records the started intent without launching it, so the new screen is built from
	 * that intent here.
	 */
	private <T extends Activity> T open(int button, Class<T> type) {
		console.get().findViewById(button).performClick();
		return Robolectric.buildActivity(type, shadowOf(console.get()).getNextStartedActivity()).setup().get();
	}

	/**
	 * The old console is fully torn down before a new controller is built, so the two never run at
	 * once.
	 */
	private void recreateConsole() {
		console.pause().stop().destroy();
		openConsole();
	}

	@Test
	public void tappedCommandIsSentEchoedIntoTheLogAndLongPressDeletesIt() {
		CommandInfoDao dao = new CommandInfoDao(link.app);
		dao.insertData(new CommandInfoCache(-1, "c1", ECHO, "aa0102bb"));
		dao.closeDb();
		recreateConsole();
		ListView cmds = list(console.get(), R.id.cmd_list);
		// Nine rows: the inserted command plus the eight the console lists besides stored ones.
		assertEquals(9, cmds.getCount());
		cmds.performItemClick(null, 0, 0);
		// Received bytes are logged as spaced upper-case hex followed by the MAC, while the sent
		// line keeps the stored lower-case text.
		CloudLink.await(() -> log().contains("AA 01 02 BB \r MAC:" + ECHO));
		// Exactly one frame reached ECHO, so one tap sent the command once.
		assertEquals(Arrays.asList("aa0102bb"), link.server.framesTo(ECHO));
		assertEquals(true, log().contains("发送：aa0102bb"));

		// A long press on row 0 is confirmed with the dialog's positive button, and the idle runs
		// the posted work. The adapter then drops to 8 rows and the DAO holds no commands.
		cmds.getOnItemLongClickListener().onItemLongClick(cmds, null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(8, cmds.getAdapter().getCount());
		dao = new CommandInfoDao(link.app);
		assertEquals(0, dao.queryAllCommand().size());
		dao.closeDb();
	}

	@Test
	public void aListenerThatIsOnRepliesToMatchingDataOfItsDeviceOnly() {
		CmdListenerInfoDao dao = new CmdListenerInfoDao(link.app);
		// Both listeners wait for the same bytes written in different case. Only the open one may
		// answer, so aa0506bb must never be sent.
		dao.insertSingleData(new CmdListenerInfoCache(-1, "LISTENER_STATE_CLOSE", "off", "AA0102BB", "aa0506bb"));
		dao.insertSingleData(new CmdListenerInfoCache(-1, "LISTENER_STATE_OPEN", "on", "aa0102bb", "aa0304bb"));
		dao.closeDb();
		recreateConsole();
		// The same bytes arrive from another MAC first; that MAC must never reach the log, and
		// only ECHO's data gets an answer.
		link.server.sendDeviceData("ACCF23000001", new byte[] { (byte) 0xaa, 1, 2, (byte) 0xbb });
		link.server.sendDeviceData(ECHO, new byte[] { (byte) 0xaa, 1, 2, (byte) 0xbb });
		CloudLink.await(() -> log().contains("AA 03 04 BB"));
		assertEquals(Arrays.asList("aa0304bb"), link.server.framesTo(ECHO));
		assertFalse(log().contains("ACCF23000001"));
	}

	@Test
	public void listenersAreAddedSwitchedAndDeletedAndOutliveTheScreens() {
		CmdListenerActivity screen = open(R.id.btn_cmd, CmdListenerActivity.class);
		// The four adds are: an empty listen field, which is refused with a toast; a valid L1,
		// with no toast; a second L1, refused as a duplicate name; and L2, with no toast. That
		// leaves two rows.
		String[][] adds = { { "L1", "", "aa02bb" }, { "L1", "aa01bb", "aa02bb" }, { "L1", "aa03bb", "aa04bb" },
				{ "L2", "aa05bb", "aa06bb" } };
		List<String> toasts = new ArrayList<String>();
		for (String[] add : adds) {
			((TextView) screen.findViewById(R.id.etName)).setText(add[0]);
			((TextView) screen.findViewById(R.id.etListen)).setText(add[1]);
			((TextView) screen.findViewById(R.id.etSend)).setText(add[2]);
			// The toasts are reset before each click so that an add showing no toast records null
			// rather than the previous text.
			ShadowToast.reset();
			screen.findViewById(R.id.btnAdd).performClick();
			toasts.add(ShadowToast.getTextOfLatestToast());
		}
		assertEquals(Arrays.asList("请填写所有内容，数据为十六进制", null, "名称已存在", null), toasts);
		ListView rows = list(screen, R.id.lvListener);
		assertEquals(2, rows.getCount());
		// Row 0 is clicked once and row 1 twice; the later asserts find row 0 closed and row 1
		// open, so a new listener starts open.
		rows.getChildAt(0).findViewById(R.id.imgState).performClick();
		rows.getChildAt(1).findViewById(R.id.imgState).performClick();
		// The list is laid out again before row 1's second click so the click reaches the row's
		// current view.
		list(screen, R.id.lvListener).getChildAt(1).findViewById(R.id.imgState).performClick();

		screen.finish();
		recreateConsole();
		screen = open(R.id.btn_cmd, CmdListenerActivity.class);
		rows = list(screen, R.id.lvListener);
		// These states are read after both screens were left and a new listener screen was opened,
		// so they come from storage.
		assertEquals("LISTENER_STATE_CLOSE", ((CmdListenerInfoCache) rows.getItemAtPosition(0)).getListenerState());
		assertEquals("LISTENER_STATE_OPEN", ((CmdListenerInfoCache) rows.getItemAtPosition(1)).getListenerState());
		// A long press removes row 0 (L1) without any dialog being answered. After the console
		// reopens, its static list holds only L2, whose data is aa05bb.
		rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
		recreateConsole();
		assertEquals(1, ControlDeviceActivity.CmdListenerList.size());
		assertEquals("aa05bb", ControlDeviceActivity.CmdListenerList.get(0).getListenerData());
	}

	@Test
	public void aStoredPhraseIsListedAndSentWhenRecognisedAndAnUnknownOneIsNot() {
		AsrDemo asr = open(R.id.tvYuYin, AsrDemo.class);
		((TextView) asr.findViewById(R.id.etName)).setText("开灯");
		((TextView) asr.findViewById(R.id.etData)).setText("aa0708bb");
		asr.findViewById(R.id.btnAdd).performClick();
		// The count reaches nine once the new phrase joins the eight built-in commands, and the
		// phrase is listed first.
		CloudLink.await(() -> list(console.get(), R.id.cmd_list).getCount() == 9); // with the eight built-in ones
		assertEquals("开灯", ((CommandInfoCache) list(console.get(), R.id.cmd_list).getItemAtPosition(0)).getName());

		asr.findViewById(R.id.btnSpeak).performClick();
		SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
		// The first result matches no stored phrase and only shows a toast. The second is not the
		// stored name itself but contains it, and it still sends aa0708bb.
		for (String said : new String[] { "关门", "请开灯" }) {
			Bundle results = new Bundle();
			results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList(said)));
			shadowOf(recognizer).triggerOnResults(results);
		}
		assertEquals("没有这个命令：关门", ShadowToast.getTextOfLatestToast());
		CloudLink.await(() -> log().contains("AA 07 08 BB"));
		// A single frame reached ECHO, so the unknown phrase sent nothing.
		assertEquals(Arrays.asList("aa0708bb"), link.server.framesTo(ECHO));
	}

	@Test
	public void clearStateAndDeviceStatus() {
		TextView state = console.get().findViewById(R.id.tvState);
		link.server.setOnline(ECHO, true);
		CloudLink.await(() -> state.getText().equals("在线"));
		// Another module going offline must leave the state text alone; only ECHO's own flag turns
		// it to offline.
		link.server.setOnline("ACCF23000004", false);
		link.server.setOnline(ECHO, false);
		CloudLink.await(() -> state.getText().equals("离线"));

		// Tapping the first command fills the log so that the clear button has something to
		// remove. Tapping the state text then starts LogActivity.
		list(console.get(), R.id.cmd_list).performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(log().isEmpty());
		console.get().findViewById(R.id.tvClear).performClick();
		assertEquals("", log());
		state.performClick();
		assertEquals(LogActivity.class.getName(), shadowOf(console.get()).getNextStartedActivity().getComponent().getClassName());
	}
}
