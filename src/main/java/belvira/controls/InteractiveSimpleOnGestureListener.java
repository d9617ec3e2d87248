/*
 * The callbacks arrive in the service's order: down, move and up come from the raw events, then
 * the tap callbacks come from the gesture detector. Each callback receives the MotionEvent exactly
 * as the service passed it on.
 */
package belvira.controls;

import android.view.MotionEvent;

/**
 * Base for the touch callbacks that InteractiveService hands on. Each does nothing, so a mode
 * overrides only those it needs. The sender is the service.
 */
public class InteractiveSimpleOnGestureListener {
	public void onDown(Object sender, MotionEvent e) { }
	public void onUp(Object sender, MotionEvent e) { }
	public void onMove(Object sender, MotionEvent e) { }
	public void onSingleTap(Object sender, MotionEvent e) { }
	public void onSingleTapUp(Object sender, MotionEvent e) { }
	public void onDoubleTap(Object sender, MotionEvent e) { }
}
