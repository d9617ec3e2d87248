/*
 * These helpers bring views to a known state without a window. They lay views out at an exact
 * size, draw them into an ARGB bitmap, build a four-colour test image and make synthetic touch
 * gestures from MotionEvent.obtain, with event times counted from a gesture's down time.
 * attributes builds an AttributeSet by writing one element as Android binary XML and parsing it
 * through the hidden XmlBlock class via reflection. Tests usually call show, then a gesture
 * helper, then draw or the viewer's getters.
 */
package belvira.controls;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.content.res.XmlResourceParser;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Helpers shared by the tests: layout at a known size, drawing, bitmaps and touch. */
final class TestViews {
	static final int RED = Color.RED, GREEN = Color.GREEN, BLUE = Color.BLUE, YELLOW = Color.YELLOW;

	private TestViews() {
	}

	static void layout(View view, int width, int height) {
		// EXACTLY specs force the size whatever the view's layout params ask for.
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
	}

	/** Shows a quadrants image of the given size in a 100 x 100 viewer. */
	static void show(ImageViewer viewer, int width, int height) {
		viewer.setImageBitmap(quadrants(width, height));
		layout(viewer, 100, 100);
	}

	static Bitmap draw(View view) {
		// The view must have been laid out first, because a zero width or height makes
		// createBitmap throw.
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
		// Event time is the down time plus offset; meta state is 0.
		MotionEvent event = MotionEvent.obtain(downTime, downTime + offset, action, x, y, 0);
		view.dispatchTouchEvent(event);
		// The event is recycled after dispatch, so a handler that keeps it must copy it.
		event.recycle();
	}

	/** A one-finger drag from (x1, y1) to (x2, y2). */
	static void drag(View view, float x1, float y1, float x2, float y2) {
		long time = SystemClock.uptimeMillis();
		touch(view, time, 0, MotionEvent.ACTION_DOWN, x1, y1);
		// A move to the midpoint first gives the drag two steps, at 20 and 40 ms.
		touch(view, time, 20, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2);
		touch(view, time, 40, MotionEvent.ACTION_MOVE, x2, y2);
		touch(view, time, 60, MotionEvent.ACTION_UP, x2, y2);
	}

	/** A touch event of two fingers, at the given time after the gesture's start. */
	static void twoFingers(View view, long downTime, long offset, int action, float x1, float y1, float x2, float y2) {
		MotionEvent.PointerProperties[] properties = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		// Both pointers would otherwise have id 0; the second finger needs its own id.
		properties[1].id = 1;
		coords[0].x = x1;
		coords[0].y = y1;
		coords[1].x = x2;
		coords[1].y = y2;
		// The arguments give two pointers, no meta or button state, a precision of 1, device 0, no
		// edge flags, a touchscreen source and no flags.
		MotionEvent event = MotionEvent.obtain(downTime, downTime + offset, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** A pinch about (cx, cy), from the fingers' distance d1 to d2, side by side. */
	static void pinch(View view, float cx, float cy, float d1, float d2) {
		long time = SystemClock.uptimeMillis();
		// Puts pointer index 1 into the action, so POINTER_DOWN and POINTER_UP refer to the second
		// finger.
		int pointer1 = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		// The first finger goes down alone, the second joins, both spread to d2, then the second
		// lifts before the first. For cx = 40, d1 = 20 and d2 = 60, the fingers start at 30 and 50
		// and end at 10 and 70.
		touch(view, time, 0, MotionEvent.ACTION_DOWN, cx - d1 / 2, cy);
		twoFingers(view, time, 10, MotionEvent.ACTION_POINTER_DOWN | pointer1, cx - d1 / 2, cy, cx + d1 / 2, cy);
		twoFingers(view, time, 20, MotionEvent.ACTION_MOVE, cx - d2 / 2, cy, cx + d2 / 2, cy);
		twoFingers(view, time, 30, MotionEvent.ACTION_POINTER_UP | pointer1, cx - d2 / 2, cy, cx + d2 / 2, cy);
		touch(view, time, 40, MotionEvent.ACTION_UP, cx - d2 / 2, cy);
	}

	/** A tap, confirmed as single once the double-tap time has passed. */
	static void tap(View view, float x, float y) {
		long time = SystemClock.uptimeMillis();
		touch(view, time, 0, MotionEvent.ACTION_DOWN, x, y);
		touch(view, time, 10, MotionEvent.ACTION_UP, x, y);
		// Waits longer than the platform's double-tap timeout, so the gesture detector reports a
		// confirmed single tap before the caller checks.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
	}

	static void doubleTap(View view, float x, float y) {
		long time = SystemClock.uptimeMillis();
		touch(view, time, 0, MotionEvent.ACTION_DOWN, x, y);
		touch(view, time, 10, MotionEvent.ACTION_UP, x, y);
		// The second tap starts 100 ms later with a new down time, within the double-tap timeout.
		touch(view, time + 100, 0, MotionEvent.ACTION_DOWN, x, y);
		touch(view, time + 100, 10, MotionEvent.ACTION_UP, x, y);
	}

	/**
	 * The attributes of one element, as a layout inflater gives them: View's constructor takes only
	 * compiled XML, so the element is written in Android's binary XML form. Values are Integer,
	 * Float or Boolean, given as name, value pairs.
	 */
	static AttributeSet attributes(String namespace, Object... namesAndValues) throws Exception {
		// String order matters: index 0 is the namespace, 1 and 2 are "a" and "v", and attribute
		// names follow from index 3, which the 3 + i below relies on.
		List<String> strings = new ArrayList<String>(List.of(namespace, "a", "v"));
		for (int i = 0; i < namesAndValues.length; i += 2)
			strings.add((String) namesAndValues[i]);

		int attributeCount = namesAndValues.length / 2;
		// The pool is written into a fixed 4096-byte buffer, so long or many names overflow with a
		// BufferOverflowException.
		ByteBuffer pool = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
		// A 28-byte header and a 4-byte offset per string come first. With a namespace and one
		// attribute, 4 strings put the text at 28 + 16 = 44.
		int stringsStart = 28 + 4 * strings.size();
		pool.position(stringsStart);
		for (int i = 0; i < strings.size(); i++) {
			// Each string's offset is counted from the start of the text. The string is stored as
			// a 16-bit length, UTF-16 chars and a 16-bit terminator.
			pool.putInt(28 + 4 * i, pool.position() - stringsStart);
			pool.putShort((short) strings.get(i).length());
			for (char c : strings.get(i).toCharArray())
				pool.putChar(c);
			pool.putShort((short) 0);
		}
		// Rounds the pool up to a multiple of 4, for example 75 to 76.
		int poolSize = (pool.position() + 3) & ~3;
		pool.putShort(0, (short) 0x0001).putShort(2, (short) 28).putInt(4, poolSize).putInt(8, strings.size())
				.putInt(12, 0).putInt(16, 0).putInt(20, stringsStart).putInt(24, 0);

		// A 36-byte element node plus 20 bytes per attribute, matching the attribute size of 20
		// written below.
		int elementSize = 36 + 20 * attributeCount;
		// The document is an 8-byte header, the pool, the element node and three 24-byte nodes
		// that bracket it.
		ByteBuffer xml = ByteBuffer.allocate(8 + poolSize + 24 + elementSize + 24 + 24).order(ByteOrder.LITTLE_ENDIAN);
		xml.putShort((short) 0x0003).putShort((short) 8).putInt(xml.capacity());
		xml.put(pool.array(), 0, poolSize);
		// Binds prefix string 1 to namespace string 0; the closing node below repeats this.
		node(xml, 0x0100, 24).putInt(1).putInt(0);
		// The element is named by string 2, with attributes starting 20 bytes in and each 20 bytes
		// long.
		node(xml, 0x0102, elementSize).putInt(-1).putInt(2).putShort((short) 20).putShort((short) 20)
				.putShort((short) attributeCount).putShort((short) 0).putShort((short) 0).putShort((short) 0);
		for (int i = 0; i < attributeCount; i++) {
			Object value = namesAndValues[2 * i + 1];
			// Anything that is not a Float or Boolean is cast to Integer, so other value types
			// throw a ClassCastException. true is stored as -1 and false as 0.
			int type = value instanceof Float ? 0x04 : value instanceof Boolean ? 0x12 : 0x10;
			int data = value instanceof Float ? Float.floatToIntBits((Float) value) : value instanceof Boolean ? ((Boolean) value ? -1 : 0) : (Integer) value;
			// Each attribute names namespace string 0 and name string 3 + i, and -1 marks that it
			// has no raw string.
			xml.putInt(0).putInt(3 + i).putInt(-1).putShort((short) 8).put((byte) 0).put((byte) type).putInt(data);
		}
		node(xml, 0x0103, 24).putInt(-1).putInt(2);
		node(xml, 0x0101, 24).putInt(1).putInt(0);

		// XmlBlock is hidden from the SDK, so its constructor and newParser are reached by
		// reflection.
		Object block = ReflectionHelpers.callConstructor(Class.forName("android.content.res.XmlBlock"), ClassParameter.from(byte[].class, xml.array()));
		XmlResourceParser parser = ReflectionHelpers.callInstanceMethod(block, "newParser");
		// Steps the parser forward onto the element, whose attributes the returned parser then
		// serves.
		parser.next();
		parser.next();
		return parser;
	}

	private static ByteBuffer node(ByteBuffer xml, int type, int size) {
		return xml.putShort((short) type).putShort((short) 16).putInt(size).putInt(1).putInt(-1);
	}
}
