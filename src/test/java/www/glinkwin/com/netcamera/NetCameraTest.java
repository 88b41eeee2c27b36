/*
 * Robolectric tests of camera settings and photo saving. Settings are packed into a 256-byte array
 * and read back, and a photo whose path is taken by a folder must be reported as not written.
 */
package www.glinkwin.com.netcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The camera SDK's Java side without its native libraries: the settings layout and photo files. */
@RunWith(RobolectricTestRunner.class)
public class NetCameraTest {
	@Test
	public void settingsKeepTheWholeSsidAndLogNoPassword() throws Exception {
		Net.CamInfo info = Net.getInstance().camInfo;
		info.ssid = "咖啡店";
		info.key = "12345678";
		info.keyFromat = info.keyIdx = info.encry = info.dhcp = "0";
		info.ip = info.mask = info.gateway = info.dns = info.srvIp = "10.0.0.1";
		info.cid = "Z0VYUWE39I0003K2";
		info.pwd = "abcd1234";
		info.srvURL = "cam.example";
		byte[] param = new byte[256];
		assertTrue(info.classMemberToByteArray(param));
		// "咖啡店" is three characters of three UTF-8 bytes each. So its length byte is 9 and the
		// text fills indexes 2 to 10.
		assertEquals(9, param[1]); // all of the SSID's bytes
		assertEquals("咖啡店", new String(param, 2, 9, "UTF-8"));

		assertTrue(info.byteArrayToClassMember(param));
		assertEquals("abcd1234", info.pwd);
		// The round trip must restore the password without it showing in any log line Robolectric
		// captured.
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			assertFalse(item.toString(), item.msg.contains("abcd1234"));
		}
	}

	@Test
	public void aPhotoThatCannotBeWrittenIsReported() throws Exception {
		CFile cfile = CFile.getInstance();
		// mkdirs creates a folder at the photo's own path, so saveBitmap cannot write the file and
		// is expected to return 0.
		new File(cfile.filePath + "taken.jpg").mkdirs(); // a folder holds the name
		assertEquals(0, cfile.saveBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.RGB_565), "taken.jpg"));
	}
}
