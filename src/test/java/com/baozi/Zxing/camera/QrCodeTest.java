/*
 * Checks the app's QR handling in both directions under Robolectric. The capture screen must
 * ignore a blank preview frame, then decode a code drawn into the next frame and finish with its
 * text as the result. The share screen must draw a device as a code whose decoded text is the
 * device's MAC, a fixed word, its name and its type, joined by '&'.
 */
package com.baozi.Zxing.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.widget.ImageView;

import com.example.Study.data.DeviceInfoCache;
import com.example.gicisky.HLKStudy.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class QrCodeTest {

	@Test
	public void scanReturnsTheCodeInAPreviewFrame() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		// The CAMERA permission is granted before setup, and the test then reaches the activity's
		// private camera field by reflection.
		CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class).setup().get();
		Camera camera = ReflectionHelpers.getField(activity, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		int w = size.width, h = size.height;
		// A YUV 4:2:0 buffer is w*h luma bytes followed by w*h/2 chroma bytes, so a 640x480
		// preview gives 307200 + 153600 = 460800 bytes.
		byte[] frame = new byte[w * h * 3 / 2];
		java.util.Arrays.fill(frame, (byte) 0xff);
		// A frame that is white everywhere holds no code, so the screen must still be open
		// afterwards.
		shadowOf(camera).invokePreviewCallback(frame);
		assertFalse(activity.isFinishing());

		// The code is encoded at the full preview size and written only into the luma plane: dark
		// modules become 0 and light ones 0xff, while the chroma bytes keep their 0xff.
		BitMatrix code = new QRCodeWriter().encode("ACCF23000001&HiLink&demo&1", BarcodeFormat.QR_CODE, w, h);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				frame[y * w + x] = code.get(x, y) ? 0 : (byte) 0xff;
		shadowOf(camera).invokePreviewCallback(frame);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("ACCF23000001&HiLink&demo&1", shadowOf(activity).getResultIntent().getStringExtra("result"));
	}

	@Test
	public void shareShowsTheDeviceAsACode() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareDeviceActivity.class)
				.putExtra("DEVICE", new DeviceInfoCache("1", "客厅灯", "888888", "20F41B16AEFC", "TYPE_DEFAULT"));
		ShareDeviceActivity activity = Robolectric.buildActivity(ShareDeviceActivity.class, intent).setup().get();
		// The bitmap the share screen put into its image view is read back as ARGB pixels and
		// decoded with ZXing's own reader.
		Bitmap b = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imgQrCode)).getDrawable()).getBitmap();
		int[] pixels = new int[b.getWidth() * b.getHeight()];
		b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(b.getWidth(), b.getHeight(), pixels)))).getText();
		// Of the extra's fields, the id "1" and the password do not appear in the text, and the
		// MAC comes first.
		assertEquals("20F41B16AEFC&HiLink&客厅灯&TYPE_DEFAULT", text);
	}
}
