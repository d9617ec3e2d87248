/*
 * Carries the canvas and the target rectangle to draw-image listeners while the spy glass paints;
 * the raiser sets both after construction, and they are null until then.
 */
package belvira.controls;

import android.graphics.Canvas;

import belvira.LeadEvent;
import belvira.LeadRectD;

public class ImageViewerSpyGlassDrawImageEvent extends LeadEvent {
	private static final long serialVersionUID = -7413955340385860761L;
	
	private Canvas canvas;
	private LeadRectD destinationRectangle;
	
	public Canvas getCanvas() {
		return this.canvas;
	}
	
	public void setCanvas(Canvas value) {
		this.canvas = value;
	}
	
	public LeadRectD getDestinationRectangle() {
		return this.destinationRectangle;
	}
	
	public void setDestinationRectangle(LeadRectD value) {
		this.destinationRectangle = value;
	}
	
	public ImageViewerSpyGlassDrawImageEvent(Object sender) {
		super(sender);
	}
	
}
