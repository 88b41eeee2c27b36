/*
 * Robolectric tests of three DAOs on the app's database: device rows are matched by MAC, listener
 * rows are updated by name and deleted by id, and log rows are listed newest first. Each test
 * opens its DAO on the Robolectric application context, inserts rows, checks the queries and
 * closes the database at the end.
 */
package com.example.Study.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.example.Study.data.CmdListenerInfoCache;
import com.example.Study.data.DeviceInfoCache;
import com.example.Study.data.LogInfoCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DaoRulesTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void deviceIsFoundUpdatedAndDeletedByMac() {
		DeviceInfoDao dao = new DeviceInfoDao(context);
		dao.insertSingleData(new DeviceInfoCache("", "灯", "888888", "AABBCCDDEEFF", "TYPE_DEFAULT"));
		dao.insertSingleData(new DeviceInfoCache("", "板", "888888", "112233445566", "TYPE_DEMO"));
		assertTrue(dao.isDeviceExist("AABBCCDDEEFF"));
		assertFalse(dao.isDeviceExist("000000000000"));

		// Only the MAC matches the first row. The second row keeping its name shows that the
		// update touches rows with that MAC alone.
		dao.updateData(new DeviceInfoCache("", "客厅", "123", "AABBCCDDEEFF", "TYPE_DEFAULT"));
		assertEquals("客厅", dao.fetchDeviceByMac("AABBCCDDEEFF").getName());
		assertEquals("板", dao.fetchDeviceByMac("112233445566").getName());

		assertEquals(1, dao.deleteData(dao.fetchDeviceByMac("AABBCCDDEEFF")));
		assertEquals(1, dao.queryAllDevice().size());
		dao.closeDb();
	}

	@Test
	public void listenerIsUpdatedByNameAndDeletedById() {
		CmdListenerInfoDao dao = new CmdListenerInfoDao(context);
		dao.insertSingleData(new CmdListenerInfoCache(0, "LISTENER_STATE_OPEN", "a", "01", "02"));
		dao.insertSingleData(new CmdListenerInfoCache(0, "LISTENER_STATE_OPEN", "b", "03", "04"));
		assertTrue(dao.isCmdExist("a"));

		// The id -1 matches no inserted row. So the update taking effect on "a" while "b" stays
		// open shows that updates match by name.
		dao.updateData(new CmdListenerInfoCache(-1, "LISTENER_STATE_CLOSE", "a", "01", "02"));
		assertEquals("LISTENER_STATE_CLOSE", dao.fetchListenerByName("a").getListenerState());
		assertEquals("LISTENER_STATE_OPEN", dao.fetchListenerByName("b").getListenerState());

		assertEquals(1, dao.deleteData(dao.fetchListenerByName("b")));
		assertFalse(dao.isCmdExist("b"));
		dao.closeDb();
	}

	@Test
	public void logIsListedNewestFirst() {
		LogInfoDao dao = new LogInfoDao(context);
		// Rows go in out of time order (b, c, a). The expected listing puts c first and a last,
		// following the time string rather than insertion.
		dao.insertSingleData(new LogInfoCache("b", "s", "2026-03-01 10:00:00"));
		dao.insertSingleData(new LogInfoCache("c", "s", "2026-03-02 09:00:00"));
		dao.insertSingleData(new LogInfoCache("a", "s", "2026-02-28 23:59:59"));
		assertEquals("c", dao.queryAllLog().get(0).getLogName());
		assertEquals("a", dao.queryAllLog().get(2).getLogName());
		dao.closeDb();
	}
}
