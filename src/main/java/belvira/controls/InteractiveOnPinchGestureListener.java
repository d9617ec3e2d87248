/*
 * Receives the start, each update and the end of a two-finger pinch.
 */
package belvira.controls;

public interface InteractiveOnPinchGestureListener {
	public void onStarted(Object sender, PinchGestureEvent e);
	public void onWorking(Object sender, PinchGestureEvent e);
	public void onCompleted(Object sender, PinchGestureEvent e);
}
