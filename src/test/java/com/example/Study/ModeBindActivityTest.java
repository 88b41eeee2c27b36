/*
 * Checks ModeBindActivity, which binds or unbinds two module MACs as a pair at the CloudLink test
 * server. Both fields are set per test instance, so each test gets a fresh link before its
 * activity is built, and stop() shuts that link afterwards. press() fills both MAC fields, clears
 * earlier toasts, clicks a button and waits for the next toast. It returns that toast's text,
 * which is how the screen reports the server's answer.
 */
package com.example.Study;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.baozi.Zxing.camera.CaptureActivity;
import com.example.gicisky.HLKStudy.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ModeBindActivityTest {
	/**
	 * Field initializers run in textual order, so the link is up before the activity below is
	 * built.
	 */
	private final CloudLink link = CloudLink.start();
	private final ModeBindActivity activity = Robolectric.buildActivity(ModeBindActivity.class).setup().get();

	@After
	public void stop() {
		link.stop();
	}

	private String press(String one, String two, int button) {
		((EditText) activity.findViewById(R.id.edMacOne)).setText(one);
		((EditText) activity.findViewById(R.id.edMacTwo)).setText(two);
		// Without the reset, a toast from an earlier press would end the wait at once and be taken
		// for the new answer.
		ShadowToast.reset();
		activity.findViewById(button).performClick();
		CloudLink.await(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast().toString();
	}

	@Test
	public void bindsAndUnbindsTwoModulesAtTheServer() {
		activity.findViewById(R.id.imgRightTwo).performClick();
		Intent scan = shadowOf(activity).getNextStartedActivity();
		assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
		// A four-field scan result fills the second MAC with its first field upper-cased; the
		// plain MAC below is accepted for the first field in the same way.
		shadowOf(activity).receiveResult(scan, Activity.RESULT_OK,
				new Intent().putExtra("result", "20f41b16aefc&HiLink&light&1"));
		String second = ((EditText) activity.findViewById(R.id.edMacTwo)).getText().toString();
		assertEquals("20F41B16AEFC", second);
		activity.findViewById(R.id.imgRightOne).performClick();
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("result", "accf23000001")); // a plain MAC
		assertEquals("ACCF23000001", ((EditText) activity.findViewById(R.id.edMacOne)).getText().toString());

		assertEquals("操作成功", press("ACCF23000001", second, R.id.btnBindModel));
		assertTrue(link.server.isRelated("ACCF23000001", "20F41B16AEFC"));
		assertEquals("操作成功", press("ACCF23000001", second, R.id.btnUnBindModel));
		assertFalse(link.server.isRelated("ACCF23000001", "20F41B16AEFC"));
	}

	@Test
	public void refusesBadInputAndReportsAFailureAnswer() {
		// An empty MAC asks for one and two equal MACs are refused; a pair the server does not
		// relate gives "操作失败" (operation failed).
		assertEquals("请输入设备MAC", press("", "20F41B16AEFC", R.id.btnBindModel));
		assertEquals("两个模组的MAC不能相同", press("ACCF23000001", "ACCF23000001", R.id.btnUnBindModel));
		assertEquals("操作失败", press("ACCF23000001", "AABBCCDDEEFF", R.id.btnBindModel));
	}
}
