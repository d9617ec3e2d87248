/*
 * Tracks a two-finger pinch from raw touch events and reports its start, updates and end to a
 * single listener. The pinch starts on a pointer-down once the two fingers are more than
 * minDistance apart. Moves report the scale since the previous reported move, and a lifted finger,
 * a cancel or any other action ends the pinch. The distances, angle and working flag carry over
 * between calls.
 */
package belvira.controls;

import android.view.MotionEvent;

import belvira.LeadPointD;

class InteractivePinchGestureDetector {
	private final double minDistance = 9;

	private double startDistance;
	private double currentDistance;
	private double angle;
	private boolean working;
	private final InteractiveOnPinchGestureListener listener;
	
	/**
	 * Angle of the line between the points, measured from the horizontal; because both differences
	 * are absolute it lies between 0 and 90 degrees. For example, dx 10 and dy 10 give 45, and
	 * vertically aligned points give 90 because y / x is infinite.
	 */
	private double computeAngle(LeadPointD pt1, LeadPointD pt2) {
		double x = Math.abs(pt1.getX() - pt2.getX());
		double y = Math.abs(pt1.getY() - pt2.getY());
		
		double res = Math.atan(y / x);
		res = (res * 180) / Math.PI;		
		return res;
	}
	
	public InteractivePinchGestureDetector(InteractiveOnPinchGestureListener listener) {
		this.listener = listener;
	}
		
	private double computeDistance(LeadPointD pt1, LeadPointD pt2) {
		double x = Math.pow(pt1.getX() - pt2.getX(), 2);
		double y = Math.pow(pt1.getY() - pt2.getY(), 2);
		
		return Math.sqrt(x + y);
		
	}
	
	public boolean isWorking() {
		return this.working;
	}
	
	public boolean onTouchEvent(MotionEvent event) {
		// Returns false without changing state when multi-touch is unsupported or fewer than two
		// pointers are down.
		if (!LeadViewersHelper.isSuppotMultiTouch())
			return false;
		
		if (LeadViewersHelper.getPointerCount(event) < 2)
			return false;
		
		final int action = event.getAction();
		final int actionMasked = action & MotionEvent.ACTION_MASK;
		final int pointerUp = LeadViewersHelper.getActionPointerUpValue();
		final int pointerDown = LeadViewersHelper.getActionPointerDownValue();
		
		LeadPointD pt1 = new LeadPointD(LeadViewersHelper.getX(event, 0), LeadViewersHelper.getY(event, 0));
		LeadPointD pt2 = new LeadPointD(LeadViewersHelper.getX(event, 1), LeadViewersHelper.getY(event, 1));
		
		// Starting needs the action that matches LeadViewersHelper's pointer-down value with the
		// fingers more than minDistance apart; closer fingers leave the detector idle until the
		// next such event.
		if (!this.working) {
			if (actionMasked == pointerDown) {
				this.working = false;
				if (this.computeDistance(pt1, pt2) > this.minDistance) {
					this.currentDistance = this.startDistance = this.computeDistance(pt1, pt2);
					this.angle = this.computeAngle(pt1, pt2);
					this.listener.onStarted(this, new PinchGestureEvent(pt1, pt2, this.currentDistance / this.startDistance,this.currentDistance,this.angle));
					this.working = true;
				}
			}
		} else {
			if (actionMasked == pointerUp) {	
				this.angle = this.computeAngle(pt1, pt2);	
				// Each reported move copies currentDistance into startDistance, so the scale sent
				// here is 1.0 unless the last move fell within minDistance.
				this.listener.onCompleted(this, new PinchGestureEvent(pt1, pt2, this.currentDistance / this.startDistance, this.currentDistance, this.angle));
				this.working = false;
			}else if (actionMasked == MotionEvent.ACTION_CANCEL){			
				this.listener.onCompleted(this, new PinchGestureEvent(null, null, 1.0,0.0,0.0));
				this.working = false;
			}else if (actionMasked == MotionEvent.ACTION_MOVE) {
				this.currentDistance = this.computeDistance(pt1, pt2);
				if (this.currentDistance > this.minDistance) {
					this.angle = this.computeAngle(pt1, pt2);
					this.listener.onWorking(this, new PinchGestureEvent(pt1, pt2, this.currentDistance / this.startDistance,this.currentDistance,this.angle));
					// The scale is relative to the previous event: moving from 100 to 120 reports
					// 1.2 and makes 120 the new base, so a later move to 132 reports 1.1.
					this.startDistance = this.currentDistance;
				}
			}else {			
				// Any other action, such as a third finger down, ends the pinch as a lifted finger
				// does.
				this.listener.onCompleted(this, new PinchGestureEvent(pt1, pt2, this.currentDistance / this.startDistance, this.currentDistance, this.angle));
				this.working = false;
			}
		}
		
		// True while a pinch is still in progress after this event.
		return this.working;
	}
}
