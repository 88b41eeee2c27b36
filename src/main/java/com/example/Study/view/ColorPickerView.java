/*
 * Draws a colour wheel into a bitmap once, at construction, then measures, draws and samples that
 * fixed bitmap. Hue comes from the angle around the centre, saturation from the distance over the
 * radius, with value always full. A touch lifted over a coloured pixel reports that pixel's ARGB
 * parts.
 */
package com.example.Study.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

/**
 * A colour wheel (hue by angle, saturation by distance from the centre); lifting a touch on it
 * reports the colour under the finger.
 */
public class ColorPickerView extends View {
	private final Bitmap wheel;
	private OnColorChangedListener listener;

	public interface OnColorChangedListener {
		void onColorChanged(int alpha, int red, int green, int blue);
	}

	public ColorPickerView(Context context, int width, int height) {
		super(context);
		width = Math.max(width, 1);
		height = Math.max(height, 1);
		// The radius fits the shorter side; width 200 and height 100 give r 50.
		float r = Math.min(width, height) / 2f;
		int[] pixels = new int[width * height];
		float[] hsv = {0, 0, 1};
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Measures from the pixel's centre, so the wheel is symmetric about the view
				// centre.
				float dx = x + 0.5f - width / 2f, dy = y + 0.5f - height / 2f;
				float d = (float) Math.hypot(dx, dy);
				// Pixels outside the circle stay 0, fully transparent, which the touch handler
				// skips.
				if (d > r) continue;
				// atan2 gives -180 to 180 degrees; adding 360 and taking the rest maps it to 0 to
				// 360. A pixel right of centre gives 0, red; since y grows downward, hue runs
				// clockwise on screen.
				hsv[0] = (float) ((Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360);
				hsv[1] = d / r;
				pixels[y * width + x] = Color.HSVToColor(hsv);
			}
		}
		wheel = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}

	public void setColorChangedListener(OnColorChangedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the parent's specs and takes exactly the bitmap's size.
		setMeasuredDimension(wheel.getWidth(), wheel.getHeight());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawBitmap(wheel, 0, 0, null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x = (int) event.getX(), y = (int) event.getY();
		if (event.getAction() == MotionEvent.ACTION_UP && listener != null && x >= 0 && y >= 0
				&& x < wheel.getWidth() && y < wheel.getHeight()) {
			int c = wheel.getPixel(x, y);
			if (Color.alpha(c) != 0) {
				listener.onColorChanged(Color.alpha(c), Color.red(c), Color.green(c), Color.blue(c));
			}
		}
		// Claims every event so the ACTION_UP of the gesture reaches this view.
		return true;
	}
}
