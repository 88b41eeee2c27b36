/*
 * A scan screen that shows the back camera's preview full-screen and tries to decode a QR code
 * from every preview frame. Once it has the camera permission, onResume opens and sets up the
 * camera, and the surface callbacks report when the drawing surface exists. The preview starts
 * only when both the camera and the surface are ready, so whichever arrives second starts it. The
 * first frame that decodes ends the screen with the text. onPause releases the camera, and
 * onResume opens it again.
 */
package com.baozi.Zxing.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.util.List;

/**
 * Scans a QR code with the back camera and returns its text as the "result" extra
 * (RESULT_OK); back returns no data.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	/**
	 * One reader serves every frame; it is reset after each attempt so no state carries from one
	 * frame into the next.
	 */
	private final QRCodeReader reader = new QRCodeReader();
	private SurfaceHolder holder;
	/**
	 * Tracks whether the SurfaceView's surface currently exists, so startPreview is not called
	 * before there is a surface to draw on.
	 */
	private boolean hasSurface;
	private Camera camera;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SurfaceView preview = new SurfaceView(this);
		setContentView(preview);
		holder = preview.getHolder();
		holder.addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// On API 23 and later, without the camera permission nothing is opened; the request dialog
		// is shown unless the screen is already closing, and a grant lets a later onResume reach
		// the camera code.
		if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			if (!isFinishing()) requestPermissions(new String[] { Manifest.permission.CAMERA }, 1);
			return;
		}
		// Camera.open returns null when there is no back-facing camera and throws a
		// RuntimeException when the camera cannot be opened, for example when another app holds
		// it; both cases end the screen.
		try {
			camera = Camera.open();
		} catch (RuntimeException e) {
			camera = null;
		}
		if (camera == null) {
			finish();
			return;
		}
		// Continuous focus is set only when the device lists it, because setting an unsupported
		// mode makes setParameters fail.
		Camera.Parameters p = camera.getParameters();
		List<String> focus = p.getSupportedFocusModes();
		if (focus != null && focus.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			camera.setParameters(p);
		}
		// Rotates only what is drawn, for a portrait screen; the frame bytes passed to
		// onPreviewFrame keep the sensor's orientation.
		camera.setDisplayOrientation(90);
		camera.setPreviewCallback(this);
		// If the surface already exists, for example when resuming after a pause, the preview
		// starts here because surfaceCreated will not be called again.
		if (hasSurface) startPreview();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty result, as after a cancelled dialog, is treated the same as a denial and closes
		// the screen.
		if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) finish();
	}

	private void startPreview() {
		// surfaceCreated can arrive while the camera is not open (permission pending or open
		// failed), so this does nothing until onResume has a camera.
		if (camera == null) return;
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			finish();
		}
	}

	@Override
	protected void onPause() {
		// The callback is removed before stopping and releasing, so no frame is delivered for a
		// released camera; setting camera to null also makes any late onPreviewFrame return early.
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		// Guards against a frame arriving after onPause has released the camera.
		if (camera == null) return;
		// The whole luminance plane is decoded with no crop: for a 640x480 preview, the source
		// covers bytes 0 to 307199 of data.
		Camera.Size size = camera.getParameters().getPreviewSize();
		try {
			// NV21: the first width*height bytes are the luminance plane.
			Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
					data, size.width, size.height, 0, 0, size.width, size.height, false))));
			// The decoded text is returned under the "result" key with RESULT_OK, and the screen
			// closes after the first success.
			setResult(RESULT_OK, new Intent().putExtra("result", result.getText()));
			finish();
		} catch (ReaderException e) {
			// no code in this frame; wait for the next one
		} finally {
			// Runs whether the decode succeeded or threw, so the next frame starts from a clean
			// reader.
			reader.reset();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder h) {
		// Starting here covers the case where onResume opened the camera before the surface
		// existed.
		hasSurface = true;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder h) {
		hasSurface = false;
	}
}
