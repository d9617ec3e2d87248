/*
 * Draws a magnified copy of the viewer inside the spy glass. At work start it records the visible
 * user views, leaving out any tagged with the spy-glass tag. onDrawImage scales the canvas by
 * scaleFactor around the glass center, then draws the viewer's PanLayout child and those views
 * onto it. The recorded list is dropped when work completes.
 */
package belvira.controls;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.View;

import java.util.List;

import belvira.LeadEvent;
import belvira.LeadRectD;
import belvira.LeadSizeD;

public class ImageViewerMagnifyGlassInteractiveMode extends ImageViewerSpyGlassInteractiveMode {

	private double scaleFactor;
	private List<View> overlayViews;
	
	public ImageViewerMagnifyGlassInteractiveMode() {
		super();
		scaleFactor = 2.0d;
	}
	
	public double getScaleFactor() {
		return scaleFactor;
	}

	@Override
	protected void onDrawImage(ImageViewerSpyGlassDrawImageEvent event) {
		
		LeadSizeD size = getSize();
		
		Canvas myCanvas = event.getCanvas();
		
		LeadRectD destRect = event.getDestinationRectangle();
	
		Matrix transformation = new Matrix();
		
		// The translate-scale-translate sequence keeps the center of the destination rectangle
		// fixed while everything else scales. E.g. with width 200 and factor 2 the x offset is
		// -left-50, so x = left+100 maps to (100-50)*2+left = left+100.
		PointF modifier = new PointF((float)(-destRect.getLeft() - ((size.getWidth() / 2.0) * (1 - (1 / scaleFactor)))), (float)(-destRect.getTop() - ((size.getHeight() / 2.0) * (1 - (1 / scaleFactor)))));
	
		transformation.postTranslate(modifier.x, modifier.y);
		transformation.postScale((float)scaleFactor,(float) scaleFactor);
		transformation.postTranslate((float)destRect.getLeft(), (float)destRect.getTop());
		
		myCanvas.concat(transformation);
		
		View targetImageControl = null;
		
		try
		{
			// Picks the first PanLayout child of the viewer as the content to draw into the glass.
			for(int x = 0; x < getImageViewer().getChildCount(); x++)
			{
				View child = getImageViewer().getChildAt(x);
				if(child instanceof PanLayout)
				{
					targetImageControl = child;
					break;
				}
			
			}
			
			myCanvas.save();
			myCanvas.translate(-targetImageControl.getScrollX(), -targetImageControl.getScrollY());
			targetImageControl.draw(myCanvas);
		}
		finally{
			myCanvas.restore();
		}
		
		// overlayViews is filled in onWorkStarted and set to null in onWorkCompleted, so drawing
		// relies on happening between the two.
		for(View v : overlayViews)
		{
			try
			{
				myCanvas.save();
				myCanvas.translate(-v.getScrollX(), -v.getScrollY());
				v.draw(myCanvas);
			} 
			finally 
			{
				myCanvas.restore();
			}
		}
		super.onDrawImage(event);
	
		
	}

	@Override
	public String toString() {
		return getName();
	}

	public void setScaleFactor(double value) {
		this.scaleFactor = value;
	}

	@Override
	protected void onWorkCompleted(LeadEvent event) {
		if(overlayViews != null)
		{
			overlayViews.clear();
			overlayViews = null;
		}
		super.onWorkCompleted(event);
	}

	@Override
	public String getName() {
		return "MagnifyGlass";
	}
	
	@Override
	protected void onWorkStarted(LeadEvent event) {
		// Views carrying the spy-glass tag are left out of the overlays drawn inside the glass.
		this.overlayViews = getVisibleUserViewes(new String[]{"ImageViewr_SpyGlassInteractiveMode_ViewTag"});
		super.onWorkStarted(event);
	}

}
