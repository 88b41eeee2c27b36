/*
 * Reads the device passed as the "DEVICE" extra, shows its name, and draws a QR code for it. The
 * code holds the MAC, name and type joined with "&" around a fixed "HiLink" marker. The QR matrix
 * is turned into a bitmap pixel by pixel. If encoding fails, the screen closes instead of showing
 * an empty image.
 */
package com.baozi.Zxing.camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.Study.data.DeviceInfoCache;
import com.example.gicisky.HLKStudy.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Collections;

/**
 * Shows the device of the "DEVICE" extra as a QR code, "MAC&HiLink&name&type", the text the
 * device list's scan adds and module binding reads.
 */
public class ShareDeviceActivity extends Activity {
	/**
	 * Width and height, in pixels, of both the QR matrix and the bitmap, so the matrix maps onto
	 * the bitmap one to one.
	 */
	private static final int SIZE = 600;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_device);
		findViewById(R.id.img_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The whole DeviceInfoCache object arrives serialized in the intent, so this is a copy,
		// not the caller's instance.
		DeviceInfoCache device = (DeviceInfoCache) getIntent().getSerializableExtra("DEVICE");
		((TextView) findViewById(R.id.tvName)).setText(device.getName());
		// For MAC "AABBCCDDEEFF", name "Lamp" and type "1", the text is
		// "AABBCCDDEEFF&HiLink&Lamp&1".
		String text = device.getMac() + "&HiLink&" + device.getName() + "&" + device.getType();
		try {
			// The UTF-8 hint lets names outside Latin-1, such as Chinese text, be encoded as bytes
			// a scanner reads back correctly.
			BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE,
					Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
			// Pixels are stored row by row: the module at x=5, y=2 lands at index 2*600+5 = 1205.
			int[] pixels = new int[SIZE * SIZE];
			for (int y = 0; y < SIZE; y++)
				for (int x = 0; x < SIZE; x++)
					pixels[y * SIZE + x] = m.get(x, y) ? Color.BLACK : Color.WHITE;
			Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
			// A stride of SIZE matches the row layout of the pixels array filled above.
			bitmap.setPixels(pixels, 0, SIZE, 0, 0, SIZE, SIZE);
			((ImageView) findViewById(R.id.imgQrCode)).setImageBitmap(bitmap);
		} catch (WriterException e) {
			// An encode failure closes the screen rather than leaving the image view blank.
			finish();
		}
	}
}
