/*
 * An immutable record filled once through the constructor. Only the positions and the distance
 * have getters; scale and angle are stored without one, and ImageViewerTest reads the angle by
 * reflection.
 */
package belvira.controls;

import belvira.LeadPointD;

/**
 * Built by InteractivePinchGestureDetector: the two finger positions, the scale against the last
 * reported distance, the distance between the fingers and their angle in degrees.
 */
public class PinchGestureEvent {
	private final LeadPointD position1;
	private final LeadPointD position2;
	private final double scale;
	private final double distance;
	/**
	 * In degrees; in ImageViewerTest, fingers on a 30-degree line give 30.
	 */
	private final double angle;

	public PinchGestureEvent(LeadPointD position1, LeadPointD position2, double scale, double distance, double angle) {
		this.position1 = position1;
		this.position2 = position2;
		this.scale = scale;
		this.distance = distance;
		this.angle = angle;
	}

	public LeadPointD getPosition1() {
		return position1;
	}

	public LeadPointD getPosition2() {
		return position2;
	}

	public double getDistance() {
		return distance;
	}
}
