package belvira.controls;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;

/** Helpers shared by the tests: layout at a known size, drawing, bitmaps and touch. */
final class TestViews {
	static final int RED = Color.RED, GREEN = Color.GREEN, BLUE = Color.BLUE, YELLOW = Color.YELLOW;

	private TestViews() {
	}

	static void layout(View view, int width, int height) {
		// Twice, as a child's new minimum size asks for another pass.
		for (int i = 0; i < 2; i++) {
			view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			view.layout(0, 0, width, height);
		}
	}

	static Bitmap draw(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** Red top left, green top right, blue bottom left, yellow bottom right. */
	static Bitmap quadrants(int width, int height) {
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				pixels[y * width + x] = y < height / 2 ? (x < width / 2 ? RED : GREEN) : (x < width / 2 ? BLUE : YELLOW);
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}

	/** Sends one touch event at the given time after the gesture's start to the view. */
	static void touch(View view, long downTime, long offset, int action, float x, float y) {
		MotionEvent event = MotionEvent.obtain(downTime, downTime + offset, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** A one-finger drag from (x1, y1) to (x2, y2). */
	static void drag(View view, float x1, float y1, float x2, float y2) {
		long time = SystemClock.uptimeMillis();
		touch(view, time, 0, MotionEvent.ACTION_DOWN, x1, y1);
		touch(view, time, 20, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2);
		touch(view, time, 40, MotionEvent.ACTION_MOVE, x2, y2);
		touch(view, time, 60, MotionEvent.ACTION_UP, x2, y2);
	}
}
