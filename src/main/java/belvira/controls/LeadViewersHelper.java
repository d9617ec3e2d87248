/*
 * Static, package-private pass-throughs to MotionEvent pointer data and action constants; each
 * forwards directly, with no checks or conversion.
 */
package belvira.controls;

import android.os.Build;
import android.view.MotionEvent;

/**
 * MotionEvent helpers for the gesture detectors.
 */
class LeadViewersHelper {
	/** Multi-touch MotionEvents exist from API 5. */
	static boolean isSuppotMultiTouch() {
		return Build.VERSION.SDK_INT >= 5;
	}

	static int getPointerCount(MotionEvent event) {
		return event.getPointerCount();
	}

	/**
	 * pointerIndex runs from 0 to getPointerCount() - 1; it is an index, not a pointer id.
	 */
	static float getX(MotionEvent event, int pointerIndex) {
		return event.getX(pointerIndex);
	}

	static float getY(MotionEvent event, int pointerIndex) {
		return event.getY(pointerIndex);
	}

	/**
	 * Compare this value with getActionMasked(), because the raw action also carries the pointer
	 * index.
	 */
	static int getActionPointerDownValue() {
		return MotionEvent.ACTION_POINTER_DOWN;
	}

	static int getActionPointerUpValue() {
		return MotionEvent.ACTION_POINTER_UP;
	}
}
