/*
 * Turns a finished rubber band into a zoom: once the base listeners are notified, the viewer zooms
 * to the rectangle spanned by the two corners unless it has no image.
 */
package belvira.controls;

import belvira.LeadPointD;
import belvira.LeadRectD;

public class ImageViewerZoomToInteractiveMode extends ImageViewerRubberBandInteractiveMode {
	@Override
	public String getName() {
		return "ZoomTo";
	}
	
	@Override
	public String toString() {
		return this.getName();
	}
	
	@Override
	protected void onRubberBandCompleted(ImageViewerRubberBandEvent e) {
		super.onRubberBandCompleted(e);
		
		final ImageViewer viewer = getImageViewer();
		if (!viewer.hasImage()) return;		
		
		LeadPointD point1 = e.getPoint1();
		LeadPointD point2 = e.getPoint2();
		
		viewer.zoomToRect(LeadRectD.fromLTRB(point1.getX(), point1.getY(), point2.getX(), point2.getY()));
	}
}
