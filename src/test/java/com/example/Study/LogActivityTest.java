/*
 * Seeds the log table through LogInfoDao, then opens LogActivity and checks three things. The list
 * shows the newer entry first. Clear empties both the adapter and the table. The left image
 * finishes the screen. The dao is closed before the activity is built, so the screen reads the
 * table through its own connection.
 */
package com.example.Study;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.example.Study.dao.LogInfoDao;
import com.example.Study.data.LogInfoCache;
import com.example.gicisky.HLKStudy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LogActivityTest {

	@Test
	public void listsNewestFirstAndClearEmptiesTableAndList() {
		LogInfoDao dao = new LogInfoDao(RuntimeEnvironment.getApplication());
		// The entries go in oldest first, so "new" at position 0 shows the list does not keep
		// insertion order.
		dao.insertSingleData(new LogInfoCache("old", "连接", "2026-01-01 08:00:00"));
		dao.insertSingleData(new LogInfoCache("new", "断开", "2026-01-02 08:00:00"));
		dao.closeDb();

		ActivityController<LogActivity> controller = Robolectric.buildActivity(LogActivity.class).setup();
		LogActivity activity = controller.get();
		ListView list = activity.findViewById(R.id.lvLog);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("new", ((LogInfoCache) list.getAdapter().getItem(0)).getLogName());

		activity.findViewById(R.id.tvClear).performClick();
		assertEquals(0, list.getAdapter().getCount());
		// A separate dao checks the table itself, not only the adapter, was emptied.
		LogInfoDao after = new LogInfoDao(activity);
		assertEquals(0, after.queryAllLog().size());
		after.closeDb();

		activity.findViewById(R.id.img_left).performClick();
		assertEquals(true, activity.isFinishing());
	}
}
