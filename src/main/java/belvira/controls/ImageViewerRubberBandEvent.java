/*
 * Event that carries the two corner points of a rubber-band gesture, filled in through setters
 * after it is built; both points are null until set.
 */
package belvira.controls;

import belvira.LeadEvent;
import belvira.LeadPointD;

public class ImageViewerRubberBandEvent extends LeadEvent{

	private static final long serialVersionUID = -7819208228011515280L;

	private  LeadPointD point2;
	public LeadPointD getPoint2() {
		return point2;
	}

	public void setPoint2(LeadPointD value) {
		this.point2 = value;
	}

	public LeadPointD getPoint1() {
		return point1;
	}

	private  LeadPointD point1;

	public ImageViewerRubberBandEvent(Object source) {
		super(source);
	};
	
	public void setPoint1(LeadPointD value) {
		this.point1 = value;
	}

}
